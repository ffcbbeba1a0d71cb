/*
 * Stand-in for RenderScript's Allocation: the pixels of a bitmap as packed ARGB ints, row by row.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    private final Type type;
    final int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.getX() * type.getY()];
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        final Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.getPixels(allocation.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    public static Allocation createTyped(RenderScript renderScript, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    /**
     * RenderScript throws on a bitmap size or format mismatch, but this stub checks neither.
     */
    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }
}
