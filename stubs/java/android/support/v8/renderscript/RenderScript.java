/*
 * Stand-in for the support library's RenderScript context (it came with the SDK build tools and
 * needs native code). Only the members BitmapBlurService calls; the work is done in plain Java.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
