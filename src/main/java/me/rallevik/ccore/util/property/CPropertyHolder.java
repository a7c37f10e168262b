/*
 * Marker for objects whose @CProperty members CPropertyHandler can read.
 */
package me.rallevik.ccore.util.property;

public interface CPropertyHolder {

}
