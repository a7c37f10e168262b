package me.rallevik.ccore.util.event;

/**
 * Describes in which order the handlers of a {@link me.rallevik.ccore.util.event.CEventListener} are called.
 */
public enum CEventMode {

/**
 * Called first; handlers of super-classes are called before those of sub-classes.
 */
LOCAL,
/**
 * Called after {@link #LOCAL}; handlers are ordered by priority only.
 */
NORMAL,
/**
 * Called last; handlers of sub-classes are called before those of super-classes.
 */
LOCAL_DESCENDING;

public static int compare(CEventMode mode1, int priority1, Class<?> cl1, CEventMode mode2, int priority2, Class<?> cl2)
{
	if (mode1 != mode2) {
		// Different modes: LOCAL sorts first, LOCAL_DESCENDING last, NORMAL between.
		if (mode1 == LOCAL || mode2 == LOCAL_DESCENDING) {
			return -1;
		}
		return 1;
	}
	// LOCAL puts superclass handlers before subclass ones, and LOCAL_DESCENDING swaps the classes
	// to reverse that.
	if (mode1 != NORMAL && cl1 != cl2) {
		Class<?> c;
		if (mode1 == LOCAL_DESCENDING) {
			c = cl1;
			cl1 = cl2;
			cl2 = c;
		}
		if (cl1.isAssignableFrom(cl2)) {
			return -1;
		}
		return 1;
	}
	// Higher priority sorts earlier.
	if (priority1 > priority2) {
		return -1;
	}
	if (priority1 < priority2) {
		return 1;
	}
	return 0;
}

}
