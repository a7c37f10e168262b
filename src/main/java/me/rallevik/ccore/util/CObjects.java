package me.rallevik.ccore.util;

public final class CObjects {
	public static <T> T notNull(T o) {return notNull(o, "Object was null");}
	
	/** Checks if the object is null.
	 * @return the object.
	 * @throws IllegalArgumentException error message, if the object was null. */
	public static <T> T notNull(T o, String error) {
		if (o == null) throw new IllegalArgumentException(error);
		return o;}
	
	public static <T> T[] noNullArray(T[] array) {return noNullArray(array, "Array contained null");}
	
	/** Checks if the array given is null, or contains null.
	 * @return the array.
	 * @throws IllegalArgumentException error message, if the array was null or contained null. */
	public static <T> T[] noNullArray(T[] array, String error) {
		if (array == null) throw new IllegalArgumentException(error);
		for (T t : array) if (t == null) throw new IllegalArgumentException(error);
		return array;}
}//end CObjects
