// Stand-in for the Easemob chat SDK 2.x (com.easemob.EMEventListener): told of chat events on the main thread.
package com.easemob;

public interface EMEventListener {
	void onEvent(EMNotifierEvent event);
}
