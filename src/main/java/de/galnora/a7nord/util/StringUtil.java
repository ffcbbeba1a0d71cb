/*
 * Tests for non-null, non-empty text; a lone space still counts.
 */
package de.galnora.a7nord.util;

public class StringUtil {

    public static boolean hasText(final String text) {
        return text != null && text.length() > 0;
    }
    
}
