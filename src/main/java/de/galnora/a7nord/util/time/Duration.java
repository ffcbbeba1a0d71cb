package de.galnora.a7nord.util.time;

import static de.galnora.a7nord.util.designbycontract.Precondition.parameterConditionIsTrue;
import static de.galnora.a7nord.util.designbycontract.Precondition.parameterIsNotNull;

/**
 * Represents a time duration. A duration is immutable.
 */
public class Duration {

	// the value of the duration
	private long value;

	// the time unit
	private TimeUnit unit;

	private Duration(long value, TimeUnit unit) {
		parameterConditionIsTrue(value >= 0, "value >= 0");
		parameterIsNotNull(unit, "unit");

		this.value = value;
		this.unit = unit;
	}

	public long getValue() {
		return value;
	}

	public TimeUnit getUnit() {
		return unit;
	}

	/**
	 * Computed in long arithmetic: 5 MINUTES gives 5 * 60000 = 300000.
	 */
	public long getInMillis() {
		return value * unit.getFactorForMilliseconds();
	}

	@Override
	public String toString() {
		// For example 5 MINUTES prints "5m".
		return String.format("%d%s", value, unit.getShortString());
	}

	/**
	 * Based on milliseconds while equals compares value and unit. 60 SECONDS and 1 MINUTES share a
	 * hash but are not equal; equal durations still hash alike.
	 */
	@Override
	public int hashCode() {
		return (int) getInMillis();
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEquals = false;

		if (obj != null && obj instanceof Duration) {
			Duration that = (Duration) obj;

			// The same length in different units is not equal.
			isEquals = this.value == that.value && this.unit.equals(that.unit);
		}

		return isEquals;
	}

	/**
	 * Creates a new duration.
	 *
	 * @param value the amount of the duration
	 * @param unit the time unit
	 * @return the new duration
	 */
	public static Duration value(long value, TimeUnit unit) {
		// A negative value or null unit throws PreconditionViolatedException; callers can test
		// with isValid first.
		parameterConditionIsTrue(isValid(value, unit), "isValid(value, unit)");

		return new Duration(value, unit);
	}

	public static boolean isValid(long value, TimeUnit unit) {
		return value >= 0 && unit != null;
	}

}
