/*
 * Carries a numeric error code and a readable message for failures in the patch service; codes
 * below 1000 are general failures, and codes from 1000 up concern users and sessions.
 */
package ch.tormelia.service.appserver.patch;

public class PatchException extends Exception {

	public static final int UNKNOWN_ERROR = 1;
	public static final int NETWORK_ERROR = 2;
	public static final int INTERFACE_ERROR = 3;

	public static final int INVALID_USER_PASSWORD = 1000;
	public static final int INSUFFICIENT_PRIVILEGE = 1001;
	public static final int NO_ACTIVE_SESSION = 1002;
	public static final int INVALID_USER = 1003;
	public static final int INVALID_USER_SESSION = 1004;

	private int errorcode;
	private String message;

	/**
	 * Kept private so that every instance is built with an error code.
	 */
	@SuppressWarnings("unused")
	private PatchException() {
	}

	public PatchException(int errorcode) {
		// Any code from 100 to 999 is stored as INTERFACE_ERROR, but the message below is still
		// chosen from the code as it was given.
		if (errorcode >= 100 && errorcode <= 999) {
			this.errorcode = INTERFACE_ERROR;
		}
		else {
				this.errorcode = errorcode;
		}

		switch (errorcode) {
			case NETWORK_ERROR:	message = "network error";
					break;

			case INTERFACE_ERROR:	message = "interface error";
					break;

			case INVALID_USER_PASSWORD: message = "invalid user/password";
					break;
					
			case INSUFFICIENT_PRIVILEGE: message = "insufficient privilege";
					break;
					
			case NO_ACTIVE_SESSION: message = "no active session";
					break;

			case INVALID_USER: message = "invalid user";
					break;
					
			case INVALID_USER_SESSION: message = "invalid user session";
					break;

			// UNKNOWN_ERROR lands here, and so does any code not listed, for example 7.
			default: message = "unknown exception";

		}
	}

	public PatchException(int errorcode, String message) {
		this.errorcode = errorcode;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
