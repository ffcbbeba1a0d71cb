package de.galnora.a7nord.util.file;

import android.support.v4.util.AtomicFile;
import android.util.Log;

import static de.galnora.a7nord.util.designbycontract.Precondition.parameterConditionIsTrue;
import static de.galnora.a7nord.util.designbycontract.Precondition.parameterIsNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Utility class for atomic file writes.
 */
public class AtomicWrite {

	static final String DEFAULT_POSTFIX = ".bak";

	private static final String LOG_TAG = AtomicWrite.class.getName();

	/**
	 * Lists all files of directory excluding {@link #DEFAULT_POSTFIX} files.
	 *
	 * @param directory the directory
	 * @return the filenames
	 */
	public static String[] listFinishedFiles(File directory) {
		// Both checks throw PreconditionViolatedException instead of returning an empty result.
		parameterIsNotNull(directory, "directory");
		parameterConditionIsTrue(directory.isDirectory(), "directory is a directory");

		// AtomicFile keeps its backup beside the file as the name plus ".bak", so this hides those
		// backups. "a.bak" is excluded, "a.bak.txt" is not. File.list returns null if the
		// directory cannot be read.
		return directory.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return !name.endsWith(DEFAULT_POSTFIX);
			}
		});
	}

	/**
	 * Replaces the content of the file atomically with the given data. If file does not exist it
	 * tries to create it.
	 *
	 * @param file an existing file name
	 * @param data the data as byte array
	 * @return true if the operation was successful, otherwise false
	 */
	public static boolean overwriteAtomic(File file, byte[] data) {
		parameterIsNotNull(file, "file");

		Log.d(LOG_TAG, "writing atomic to disk: " + file.getName());

		// startWrite moves any existing file to its ".bak" name before writing. finishWrite syncs,
		// closes and deletes that backup, and failWrite closes and drops a half-written file and
		// puts the backup back.
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream out = null;
		try {
			out = atomicFile.startWrite();
			out.write(data);
			atomicFile.finishWrite(out);

			return true;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error writing atomic to disk: " + file.getName(), e);
			atomicFile.failWrite(out);

			return false;
		}
	}

	/**
	 * Replaces the content of the file atomically with the given data. If file does not exist it
	 * tries to create it.
	 *
	 * @param file an existing file name
	 * @param data the data as utf-8 string
	 * @return true if the operation was successful, otherwise false
	 */
	public static boolean overwriteAtomic(File file, String data) {
		try {
			// UTF-8 is a charset every JVM must support, so the catch below is not reached in
			// practice.
			return overwriteAtomic(file, data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error writing atomic to disk: " + file.getName(), e);

			return false;
		}
	}

}
