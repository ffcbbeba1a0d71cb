/*
 * Stand-in for RenderScript's blur intrinsic. forEach blurs the input into the output with a box
 * blur of the set radius, once along the rows and once along the columns, each channel on its own;
 * pixels beyond the edges repeat the edge pixel.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private int radius = 5;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Like the original, radii above 0 and up to 25 are accepted.
     */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("radius out of range (0 < r <= 25): " + radius);
        }
        this.radius = Math.round(radius);
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        final int width = input.getType().getX();
        final int height = input.getType().getY();
        final int[] rows = new int[input.pixels.length];
        for (int y = 0; y < height; y++) {
            blurLine(input.pixels, rows, y * width, 1, width);
        }
        for (int x = 0; x < width; x++) {
            blurLine(rows, output.pixels, x, width, height);
        }
    }

    /**
     * Averages each of the length pixels from start, stride apart, over its neighbours within the
     * radius.
     */
    private void blurLine(int[] source, int[] target, int start, int stride, int length) {
        final int count = 2 * radius + 1;
        for (int index = 0; index < length; index++) {
            final int[] sums = new int[4];
            for (int offset = -radius; offset <= radius; offset++) {
                final int neighbour = Math.min(length - 1, Math.max(0, index + offset));
                final int pixel = source[start + neighbour * stride];
                for (int channel = 0; channel < 4; channel++) {
                    sums[channel] += (pixel >>> (channel * 8)) & 0xff;
                }
            }
            int blurred = 0;
            for (int channel = 0; channel < 4; channel++) {
                blurred |= (sums[channel] / count) << (channel * 8);
            }
            target[start + index * stride] = blurred;
        }
    }
}
