/*
 * Declares callbacks for a changed start/end time range and for accepting TimeSpan values.
 */
package app.logging;

public interface LogRangeListener {
	public void onRangeChanged(long startTime, long endTime);
	public boolean accepts(TimeSpan timeSpan);
}
