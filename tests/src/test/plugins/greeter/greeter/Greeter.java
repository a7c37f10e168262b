package greeter;

/** A library that a core plugin adds to its class loader at run time. */
public class Greeter {
	@Override
	public String toString() {
		return "hello from a library";
	}
}
