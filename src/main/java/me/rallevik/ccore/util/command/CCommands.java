/*
 * A runtime-retained class annotation that carries a string array, readable through reflection.
 */
package me.rallevik.ccore.util.command;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CCommands {
	public String[] value();
}
