/*
 * Stand-in for RenderScript's Element: the pixel layout of an allocation. Only four 8-bit
 * channels per pixel (U8_4), the layout of ARGB_8888 bitmaps, is known here.
 */
package android.support.v8.renderscript;

public class Element {

    private static final Element U8_4 = new Element();

    private Element() {
    }

    public static Element U8_4(RenderScript renderScript) {
        return U8_4;
    }
}
