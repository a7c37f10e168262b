package me.rallevik.ccore.util.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the methods or fields of a {@link CEventListener} which should receive events.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface CEventHandler {

	// Negative values act as 0. Within one mode and class order, higher runs first.
	public int priority() default 0;

	public CEventMode mode() default CEventMode.NORMAL;

	// Only applies to methods: true matches the exact event class, not subclasses.
	public boolean exact() default false;

}
