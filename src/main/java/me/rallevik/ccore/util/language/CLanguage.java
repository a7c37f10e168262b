/*
 * Marks a static String or CText field with the language key that register reads at runtime.
 */
package me.rallevik.ccore.util.language;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CLanguage {

	String value();
	
}
