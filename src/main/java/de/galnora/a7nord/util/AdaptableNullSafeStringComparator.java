/*
 * Orders objects by a string that subclasses extract in doEvaluateString. A null string sorts
 * before any non-null one and two nulls tie, while each object first passes
 * Precondition.parameterIsNotNull.
 */
package de.galnora.a7nord.util;

import de.galnora.a7nord.util.designbycontract.Precondition;

import java.util.Comparator;

public abstract class AdaptableNullSafeStringComparator<T> implements Comparator<T> {

    public int compare(T x, T y) {
        final String leftValue = evaluateString(x);
        final String rightValue = evaluateString(y);
        if (leftValue == null && rightValue == null) {
            return 0;
        }
        if (leftValue == null && rightValue != null) {
            return -1;
        }
        if (leftValue != null && rightValue == null) {
            return 1;
        }
        // String.compareTo is case-sensitive, so "B" sorts before "a".
        return leftValue.compareTo(rightValue);
    }
    
    private String evaluateString(T object) {
        Precondition.parameterIsNotNull(object, "object");
        return doEvaluateString(object);
    }

    public abstract String doEvaluateString(T object);

}
