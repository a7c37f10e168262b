/*
 * Marks a field or no-argument method whose value CPropertyHandler exposes under this name,
 * matched case-insensitively.
 */
package me.rallevik.ccore.util.property;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CProperty {
	public String value();
}
