// Stand-in for the Easemob chat SDK 2.x (com.easemob.exceptions.EaseMobException): a failed chat call with its error code
// (-1015: the account exists already, -1001: the chat server could not be reached, -1: refused).
package com.easemob.exceptions;

public class EaseMobException extends Exception {
	private final int errorCode;

	public EaseMobException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
