package me.rallevik.ccore.exception;

/** Base of CCore's checked exceptions. */
public class CoreException extends Exception {
	private static final long serialVersionUID = 1L;
	public CoreException(String message) {super(message);}
	public CoreException(String message, Throwable cause) {super(message, cause);}
}//end CoreException
