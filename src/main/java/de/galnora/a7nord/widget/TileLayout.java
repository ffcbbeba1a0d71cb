/*
 * FrameLayout whose onMeasure passes the parent's width spec for both dimensions, so the height
 * spec is ignored and children are measured against the width limit.
 */
package de.galnora.a7nord.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TileLayout extends FrameLayout {
    public TileLayout(@NonNull Context context) {
        super(context);
    }

    public TileLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TileLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * FrameLayout's four-argument constructor exists only from API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TileLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * An exact width of 300px gives a 300 by 300 tile. Under an at-most width, the height is the
     * content height, capped by that same width limit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //enforce that the height is the width..
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
