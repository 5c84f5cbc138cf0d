package app.logging;

/**
 * A span of time that a LogRangeListener tests.
 */
public class TimeSpan {
}
