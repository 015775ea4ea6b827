/*
 * Single-method callback receiving an int that identifies the selected wheel item.
 */
package com.raldedex.nightcat.widget.wheelview;

public interface LoopListener{
	public void onItemSelect(int item);
}
