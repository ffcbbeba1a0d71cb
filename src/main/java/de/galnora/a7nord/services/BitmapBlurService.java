/*
 * Blurs bitmaps with RenderScript's intrinsic blur and caches each result as a PNG under the app's
 * files directory, keyed by the hash code of a name the caller gives. blurBitmap loads a cached
 * file through Picasso when one exists. Otherwise, or when that load fails, it blurs the bitmap in
 * an AsyncTask, hands the result to the callback and then writes it to the cache on a separate
 * thread. The constructor starts a cleanup thread that empties the cache once it exceeds 5 MiB;
 * saving and cleanup both lock on cacheDir so they do not overlap.
 */
package de.galnora.a7nord.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapBlurService {
    /**
     * Blur radius passed to ScriptIntrinsicBlur, whose accepted range is above 0 and up to 25.
     */
    private static final int BLUR_RADIUS = 12;
    private static final String TAG = BitmapBlurService.class.getSimpleName();
    /**
     * 5 MiB.
     */
    private static final int MAX_CACHE_SIZE = 5 * 1024 * 1024;
    private final Context context;

    private final File cacheDir;
    /**
     * Kept in a field because Picasso holds Targets only weakly; a local target could be collected
     * before its callback runs.
     */
    private Target cacheLoadTarget;

    /**
     * Receives the blurred bitmap on the main thread, whether it came from the cache or from a
     * fresh blur.
     */
    public interface BlurCallback {
        void bitmapBlurred(@NonNull Bitmap bitmap);
    }

    public BitmapBlurService(@NonNull Context context) {
        this.context = context;
        this.cacheDir = new File(context.getFilesDir(), "blurredImage");
        // The result of mkdirs is not checked; clearCache then runs in the background, so
        // construction does not wait on disk work.
        this.cacheDir.mkdirs();
        clearCache();
    }

    public void blurBitmap(@NonNull final String name, @NonNull final Bitmap bitmap, final BlurCallback blurCallback) {
        // The file name is the decimal hash code of name, e.g. a hash of -42 gives "-42.png".
        final File cacheFile = new File(cacheDir, String.format("%d.png", name.hashCode()));
        if (cacheFile.exists()) {
            Log.d(TAG, String.format("Load blurred image from cache %s", cacheFile));
            cacheLoadTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Log.d(TAG, "Bitmap blurred...");
                    if (blurCallback != null)
                        blurCallback.bitmapBlurred(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.e(TAG, String.format("cannot load blurred image: %s from cache. Rebluring it ...", cacheFile));
                    // Here bitmap is the caller's original, since this method has no bitmap
                    // parameter to shadow it, so a cache file that cannot be loaded leads to a
                    // fresh blur that overwrites it.
                    blurInBackground(bitmap, cacheFile, blurCallback);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            Picasso.with(context).load(cacheFile).into(cacheLoadTarget);
        } else {
            blurInBackground(bitmap, cacheFile, blurCallback);
        }
    }

    private void blurInBackground(final Bitmap bitmap, final File cacheFile, final BlurCallback blurCallback) {
        Log.d(TAG, "Blur image in background...");
        new AsyncTask<Bitmap, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Bitmap... params) {
                final Bitmap inputBitmap = params[0];
                // The blur writes into a mutable copy with the same config, leaving the caller's
                // bitmap unchanged.
                final Bitmap outputBitmap = inputBitmap.copy(inputBitmap.getConfig(), true);
                final RenderScript renderScript = RenderScript.create(BitmapBlurService.this.context);
                final Allocation tmpIn = Allocation.createFromBitmap(renderScript, inputBitmap);
                final Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());

                // U8_4 means four 8-bit channels per pixel, matching ARGB_8888 bitmaps.
                final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                theIntrinsic.setRadius(BLUR_RADIUS);
                theIntrinsic.setInput(tmpIn);
                theIntrinsic.forEach(tmpOut);
                tmpOut.copyTo(outputBitmap);
                // Destroying the RenderScript context releases its resources once the pixels are
                // copied out.
                renderScript.destroy();
                return outputBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap output) {
                // onPostExecute runs on the main thread; the callback gets the bitmap first and
                // caching follows without delaying it.
                if (blurCallback != null)
                    blurCallback.bitmapBlurred(output);
                saveToCache(output, cacheFile);
            }
        }.execute(bitmap);
    }

    private void saveToCache(final Bitmap bitmap, final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fileOutputStream = null;
                // Locking cacheDir keeps a write from overlapping the size check and deletions in
                // clearCache.
                synchronized (cacheDir) {
                    try {
                        Log.d(TAG, String.format("Saving %s to cache...", file));
                        fileOutputStream = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    } catch (IOException e) {
                        Log.e(TAG, String.format("Cannot cache the blurred image %s", file), e);
                    } finally {
                        if (fileOutputStream != null)
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                // ignore
                            }
                    }
                }
            }
        }).start();
    }

    private void clearCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (cacheDir) {
                        File[] cacheFiles = cacheDir.listFiles();
                        long size = 0;
                        // Example: files of 3 MiB and 2.5 MiB total 5.5 MiB, above 5,242,880
                        // bytes, so both are deleted; the cache is emptied completely rather than
                        // trimmed.
                        for (File file : cacheFiles) {
                            size += file.length();
                        }
                        if (size > MAX_CACHE_SIZE) {
                            Log.d(TAG, "Cleaning cache ...");
                            for (File file : cacheFiles) {
                                file.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    // wir löschen nur die Dateien... Wenn das nicht klappt, dann...egal!
                }
            }
        }).start();
    }
}
