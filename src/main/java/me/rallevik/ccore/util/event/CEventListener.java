package me.rallevik.ccore.util.event;

/**
 * Listeners needed by the event system.
 */
public interface CEventListener {

}
