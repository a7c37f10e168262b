package me.rallevik.ccore.exception;

public class CoreInnerException extends CoreException {
	private static final long serialVersionUID = 1L;
	/** Creates a new {@link CoreInnerException} wrapping the given {@link Throwable Exception}. */
	public CoreInnerException(Throwable cause) {super(cause.getClass().getName() +"(" +cause.getMessage() +")", cause);}
	public Throwable getThrownException() {return this.getCause();}
}//end CoreInnerException
