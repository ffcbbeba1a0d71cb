/*
 * Stand-in for RenderScript's Type: the size of a two-dimensional allocation of U8_4 pixels.
 */
package android.support.v8.renderscript;

public class Type {

    private final int x;
    private final int y;

    Type(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
