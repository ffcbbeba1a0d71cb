/*
 * Keeps a local directory of background images downloaded from a list of URLs and picks one at
 * random for display. Each URL maps to a file name made of the MD5 hex of the URL plus ".jpg", so
 * the same URL always lands in the same file. updateBackgroundImages first deletes every file that
 * no listed URL maps to, then downloads only the URLs whose file is absent, writing each through
 * AtomicWrite. When the directory is missing or holds no finished file, the bundled asset image is
 * returned instead.
 */
package de.galnora.a7nord.services;

import android.support.annotation.NonNull;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.galnora.a7nord.util.designbycontract.Precondition;
import de.galnora.a7nord.util.file.AtomicWrite;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * This Service is used to download, update and get the images for the background of the application.
 */
public class BackgroundImageService {
    private static final String LOG_TAG = BackgroundImageService.class.getName();

    private static final String DEFAULT_BACKGROUND_IMAGE = "file:///android_asset/standard_background.jpg";

    /**
     * Directory of downloaded images; its file names are compared with convertToFileName results
     * to decide what to keep, delete or fetch.
     */
    private File imageDir;

    public BackgroundImageService(@NonNull final File imageDir) {
        Precondition.parameterIsNotNull(imageDir, "imageDir");
        Precondition.parameterConditionIsTrue(!imageDir.exists() || imageDir.isDirectory(), "imageDir is a directory");
        // Failure to create the directory is only logged; getRandomBackgroundImageFilename then
        // falls back to the default image.
        if (!imageDir.exists() && !imageDir.mkdirs()) {
            Log.w(LOG_TAG, "Cannot create " + imageDir);
        }

        this.imageDir = imageDir;
    }

    public String getRandomBackgroundImageFilename() {
        String result;
        if (!this.imageDir.exists()) {
            result = DEFAULT_BACKGROUND_IMAGE;
        } else {
            // Only names that AtomicWrite.listFinishedFiles reports are candidates for the random
            // pick.
            final String[] imageFiles = AtomicWrite.listFinishedFiles(this.imageDir);
            if (imageFiles.length > 0) {
                final Random randomGenerator = new Random();
                final int randomPosition = randomGenerator.nextInt(imageFiles.length);
                result = "file://" + new File(this.imageDir, imageFiles[randomPosition]).getAbsolutePath();
            } else {
                result = DEFAULT_BACKGROUND_IMAGE;
            }
        }
        return result;
    }

    public void updateBackgroundImages(@NonNull final List<String> backgroundUrls) {
        // A null or empty list leaves the directory untouched, so the cached images are kept;
        // deleting before searching means the later listing sees only wanted files.
        if (backgroundUrls != null && !backgroundUrls.isEmpty()) {
            this.findAndDeleteOldFiles(backgroundUrls);
            final List<String> newBackgrounds = this.findNewBackgroundImages(backgroundUrls);
            this.loadAndSaveImageFilesFromServer(newBackgrounds);
        }
    }

    private List<String> findNewBackgroundImages(@NonNull List<String> backgroundUrls) {
        final List<String> newBackgrounds = new ArrayList<>();
        // A URL counts as new when no file in the directory has its mapped name; a URL listed
        // twice is added twice.
        final List<String> existingFileNames = Arrays.asList(this.imageDir.list());
        for (final String backgroundUrl : backgroundUrls) {
            final String fileName = this.convertToFileName(backgroundUrl);
            if (!existingFileNames.contains(fileName)) {
                newBackgrounds.add(backgroundUrl);
            }
        }
        return newBackgrounds;
    }

    void findAndDeleteOldFiles(@NonNull final List<String> backgrounds) {
        Precondition.parameterIsNotNull(backgrounds, "backgrounds");
        final List<String> filesToDelete = this.findFilesToDelete(backgrounds);
        for (final String fileToDelete : filesToDelete) {
            final File deleteFile = new File(this.imageDir, fileToDelete);
            if (!deleteFile.delete()) {
                Log.w(LOG_TAG, "Cannot delete " + deleteFile);
            }
        }
    }

    private List<String> findFilesToDelete(@NonNull final List<String> backgrounds) {
        Precondition.parameterIsNotNull(backgrounds, "backgrounds");
        // Every name in the directory that is not an expected name is deleted, whatever naming it
        // follows.
        final List<String> existingFileNames = Arrays.asList(this.imageDir.list());
        final List<String> expectedFileNames = this.convertToFinalFilenames(backgrounds);
        final List<String> filesToDelete = new ArrayList<>(existingFileNames);
        filesToDelete.removeAll(expectedFileNames);
        return filesToDelete;
    }

    private List<String> convertToFinalFilenames(@NonNull final List<String> urls) {
        Precondition.parameterIsNotNull(urls, "backgrounds");
        final List<String> result = new ArrayList<>(urls.size());
        for (final String url : urls) {
            // Null and empty URLs are skipped, so they contribute no expected file name.
            if (url != null && url.length() > 0) {
                final String fileName = this.convertToFileName(url);
                result.add(fileName);
            }
        }
        return result;
    }

    String convertToFileName(@NonNull final String urlString) {
        Precondition.parameterIsNotNull(urlString, "urlString");
        // Any URL gives 32 hex digits plus ".jpg", 36 characters in all.
        return md5(urlString) + ".jpg";
    }

    static String md5(final String string) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes("utf-8"));
            final byte[] data = digest.digest();
            final StringBuilder result = new StringBuilder();
            for (final byte item : data) {
                // Masking with 0xff turns the signed byte into 0 to 255; e.g. byte -1 gives "ff"
                // and byte 10 gives "a", padded below to "0a" so every byte is two digits.
                String hex = Integer.toHexString(0xff & item);
                while (hex.length() < 2) {
                    hex = '0' + hex;
                }
                result.append(hex);
            }
            return result.toString();
        } catch (final NoSuchAlgorithmException e) {
            // Java platforms must support MD5 and UTF-8, so these failures are treated as
            // unrecoverable Errors.
            throw new Error(e);
        } catch (final UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    /**
     * Downloads run one after another on the calling thread, since execute() blocks; an I/O
     * failure aborts the remaining URLs by rethrowing as RuntimeException.
     */
    public void loadAndSaveImageFilesFromServer(@NonNull final List<String> imageUrlList) {
        final OkHttpClient okHttpClient = new OkHttpClient();

        for (final String item : imageUrlList) {
            Log.i(LOG_TAG, "loading background image from server: " + item);
            try {
                // please note: this blocks
                Response response = okHttpClient.newCall(new Request.Builder().url(item).build()).execute();
                if (response.isSuccessful()) {
                    final File cacheFile = new File(this.imageDir, this.convertToFileName(item));
                    // The whole body is read into memory and then handed to
                    // AtomicWrite.overwriteAtomic under the URL's mapped name.
                    AtomicWrite.overwriteAtomic(cacheFile, response.body().bytes());
                } else {
                    Log.w(LOG_TAG, "could not load background image from server");
                    // On a non-success status the body is closed so the connection is released.
                    response.body().close();
                }
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
