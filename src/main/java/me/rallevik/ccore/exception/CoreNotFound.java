package me.rallevik.ccore.exception;

public class CoreNotFound extends CoreException {
	private static final long serialVersionUID = 1L;
	/** Creates a new {@link CoreNotFound} with the given message. */
	public CoreNotFound(String message) {super(message);}
}
