package me.rallevik.ccore.util.task.menu.event;

import me.rallevik.ccore.util.event.CEventFinal;

/**
 * Called when a CMenu closes.
 */
public class CEventClose extends CEventFinal<Void> {}
