/*
 * Tests the comparator through a subclass that compares String arrays by their first element. Null
 * strings sort first, two nulls compare equal, any string is greater than null, and a null object
 * breaks a precondition.
 */
package de.galnora.a7nord.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.galnora.a7nord.util.designbycontract.PreconditionViolatedException;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class AdaptableNullSafeStringComparatorTest {

    private final AdaptableNullSafeStringComparator<String[]> comparator = new AdaptableNullSafeStringComparator<String[]>() {
        @Override
        public String doEvaluateString(String[] object) {
            return object[0];
        }
    };

    @Test(expected = PreconditionViolatedException.class)
    public void nullStringsComeFirstAndNullObjectsAreRefused() {
        final String[] none = {null};
        final List<String[]> values = Arrays.asList(new String[]{"b"}, none, new String[]{"a"});
        values.sort(comparator);
        assertEquals(Arrays.asList(null, "a", "b"), Arrays.asList(values.get(0)[0], values.get(1)[0], values.get(2)[0]));
        assertEquals(0, comparator.compare(none, new String[]{null}));
        assertTrue(comparator.compare(new String[]{"a"}, none) > 0);
        // The expected exception must come from a null object itself, not from an object whose
        // string is null.
        comparator.compare(null, none);
    }
}
