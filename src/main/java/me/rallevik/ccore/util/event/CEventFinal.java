package me.rallevik.ccore.util.event;

/**
 * Final events are events which can't be exchanged or cancelled.
 * 
 * @param <T>
 *            The type of the return value of this event.
 */
public abstract class CEventFinal<T> extends CEvent<T> {

/**
 * Does nothing, as final events are never exchanged.
 */
@Override
public final void onExchangeTo(CEvent<? extends T> from)
{
	
}
}
