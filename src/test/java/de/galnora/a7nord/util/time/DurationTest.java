/*
 * Tests Duration and TimeUnit: conversion to milliseconds, the short text form, equality that
 * requires the same unit, validity checks, and reading a unit by its name.
 */
package de.galnora.a7nord.util.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.galnora.a7nord.util.designbycontract.PreconditionViolatedException;

import org.junit.Test;

public class DurationTest {

    @Test
    public void durationsCountInMillisecondsAndEqualOnlyInTheSameUnit() {
        assertEquals(300000L, Duration.value(5, TimeUnit.MINUTES).getInMillis());
        // 2000 hours is 7,200,000,000 ms, which is beyond the int range, so the value has to be a
        // long.
        assertEquals(7200000L * 1000, Duration.value(2000, TimeUnit.HOURS).getInMillis());
        assertEquals("5m", Duration.value(5, TimeUnit.MINUTES).toString());
        assertEquals(Duration.value(60, TimeUnit.SECONDS), Duration.value(60, TimeUnit.SECONDS));
        // An equal length is not enough for equals, because the unit is compared too. The hash
        // codes still match, which the equals and hashCode contract allows.
        assertNotEquals(Duration.value(60, TimeUnit.SECONDS), Duration.value(1, TimeUnit.MINUTES));
        assertEquals(Duration.value(60, TimeUnit.SECONDS).hashCode(), Duration.value(1, TimeUnit.MINUTES).hashCode());
        assertFalse(Duration.isValid(-1, TimeUnit.SECONDS));
        assertFalse(Duration.isValid(1, null));
    }

    @Test(expected = PreconditionViolatedException.class)
    public void aNegativeDurationIsRefused() {
        Duration.value(-1, TimeUnit.SECONDS);
    }

    @Test(expected = PreconditionViolatedException.class)
    public void unitsAreReadByNameInAnyCaseAndNoOtherText() {
        assertEquals(TimeUnit.MINUTES, TimeUnit.value("minutes"));
        assertEquals(TimeUnit.HOURS, TimeUnit.value("HOURS"));
        // Names match in any letter case, but an abbreviation such as s does not, and value then
        // throws.
        assertTrue(TimeUnit.isValid("Seconds"));
        assertFalse(TimeUnit.isValid("s"));
        TimeUnit.value("m");
    }
}
