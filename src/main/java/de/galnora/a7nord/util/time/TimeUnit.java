package de.galnora.a7nord.util.time;

import static de.galnora.a7nord.util.designbycontract.Precondition.parameterConditionIsTrue;
import static de.galnora.a7nord.util.designbycontract.Precondition.parameterIsNotNull;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Represents a time unit.
 */
public enum TimeUnit {

	/**
	 * Factors are milliseconds per unit; they fit in int, and Duration multiplies them as long.
	 */
	MILLISECONDS(1, "ms"),
	SECONDS(1000, "s"),
	MINUTES(60000, "m"),
	HOURS(3600000, "h");

	// the time factor to milli seconds
	private int factorForMilliseconds;

	// the short text representation
	private String shortString;

	/**
	 * Runs once per constant during class initialization, so a violation here would stop the enum
	 * from loading.
	 */
	private TimeUnit(int factorForMilliseconds, String shortString) {
		parameterConditionIsTrue(factorForMilliseconds >= 1, "factorForMilliseconds >= 1");
		parameterIsNotNull(shortString, "shortString");

		this.factorForMilliseconds = factorForMilliseconds;
		this.shortString = shortString;
	}

	public int getFactorForMilliseconds() {
		return factorForMilliseconds;
	}

	public String getShortString() {
		return shortString;
	}

	/**
	 * Determines if the given string is a valid TimeUnit.
	 *
	 * @param string the string
	 * @return true if string could be successfully converted to a TimeUnit, otherwise false
	 */
	public static boolean isValid(String string) {
		// Matches the constant name case-insensitively: "seconds" is valid, the short string "s"
		// is not.
		parameterIsNotNull(string, "string");

		boolean found = false;
		for (Iterator<TimeUnit> iter = Arrays.asList(TimeUnit.values()).iterator();
		     !found && iter.hasNext();) {
			TimeUnit unit = iter.next();
			found = unit.toString().equalsIgnoreCase(string);
		}

		return found;
	}

	/**
	 * Converts the given string to a TimeUnit.
	 *
	 * @param string the string
	 * @return the TimeUnit if string is valid
	 * @throws de.galnora.a7nord.util.designbycontract.PreconditionViolatedException if string is not a valid TimeUnit
	 */
	public static TimeUnit value(String string) {
		parameterIsNotNull(string, "string");

		TimeUnit unit = null;
		boolean found = false;
		for (Iterator<TimeUnit> iter = Arrays.asList(TimeUnit.values()).iterator();
		     !found && iter.hasNext();) {
			// The loop stops at the first match, so unit holds the matching constant when found is
			// true.
			unit = iter.next();
			found = unit.toString().equalsIgnoreCase(string);
		}

		// Unknown strings throw here; isValid gives the same test without an exception.
		parameterConditionIsTrue(found, "string is a valid TimeUnit");

		return unit;
	}

}
