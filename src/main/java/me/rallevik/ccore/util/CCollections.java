package me.rallevik.ccore.util;

import java.util.Collection;
import java.util.List;

public final class CCollections {
	
	/** Adds all of the given values to the given collection.
	 * @param collection the collection to put the values into, can not be null.
	 * @param values the values to put, can be null.
	 * @return given {@link Collection}.
	 * @throws IllegalArgumentException if the collection was null. */
	public static <T, A extends T> Collection<T> addAll(Collection<T> collection, A... values) {
		CObjects.notNull(collection, "Collection can't be null");
		if (values == null) return collection;
		for (T object : values) collection.add(object);
		return collection;}//end addAll
	
	/** Much like ArrayList.get(int), but without throwing on an index out of bounds.
	 * @param array the array to get from
	 * @param index the index to get from
	 * @param def the value to return if the index is out of bounds
	 * @return the value in the array at given index, or def, if the index was out of bounds. */
	public static <T> T getClipped(T[] array, int index, T def) {
		if (index >= 0 && index < array.length) return array[index];
		return def;}//end getClipped
	
	/** Much like ArrayList.get(int), but without throwing on an index out of bounds.
	 * @param list the list to get from
	 * @param index the index to get from
	 * @param def the value to return if the index is out of bounds
	 * @return the value in the list at given index, or def, if the index was out of bounds. */
	public static <T> T getClipped(List<? extends T> list, int index, T def) {
		if (index >= 0 && index < list.size()) return list.get(index);
		return def;}//end getClipped
	
}//end CCollections
