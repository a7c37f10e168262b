package me.rallevik.ccore.util.check;

/**
 * This interface is for an object which can get a {@link CChecker} to execute a check. The {@link CChecker}
 * executes the check in a separate thread.
 */
public interface CCheckable {

/**
 * This method is invoked by the {@link CChecker} to perform a check. Every time the check is invoked you need to return
 * how long the {@link CChecker} should wait to perform that check again. Should you permanently stop the execution of
 * this check, return <code>-1</code>.
 * <p>
 * <u>WARNING:</u> <b>The lower the return delay the more performance intensive</b>, so don't set the delay too low, as
 * this may cause the thread of the check to use a considerable amount of CPU cycles.
 * <p>
 * <u>NOTE:</u> <b>The delay is a minimum delay</b> and it isn't guaranteed that the delay is exact.
 * 
 * @return The return value is how many milliseconds the {@link CChecker} should wait to do the next check or
 *         <code>-1</code> if this {@link CCheckable} shouldn't be invoked automatically anymore.
 */
public int performCheck();

}
