/*
 * Static guard checks that throw the unchecked PreconditionViolatedException when a condition
 * fails and return silently otherwise; each message starts with PRECONDITION_VIOLATED.
 */
package de.galnora.a7nord.util.designbycontract;

public abstract class Precondition {

	public final static String PRECONDITION_VIOLATED = "Precondition violated: ";

	public static void parameterIsNotNull(Object param, String name) {

		if (param == null) {
			// Example: a null argument named "file" gives the message: Precondition violated:
			// parameter "file" is not null.
			throw new PreconditionViolatedException(PRECONDITION_VIOLATED + "parameter \""
					+ name + "\" is not null");
		}

	}

	public static void parameterConditionIsTrue(boolean condition, String description) {

		if (!condition) {
			throw new PreconditionViolatedException(PRECONDITION_VIOLATED + description);
		}

	}

	public static void objectStateIsTrue(boolean condition, String description) {

		if (!condition) {
			throw new PreconditionViolatedException(PRECONDITION_VIOLATED + description);
		}

	}

}
