package de.galnora.a7nord.util.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Adapter for Picasso target callback interface to avoid empty overrides.
 */
public class TargetAdapter implements Target {

	/**
	 * All three callbacks do nothing; subclasses override only the ones they need.
	 */
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}

}
