/*
 * Static file helpers: extracting a zip with progress reporting, downloading a URL to a file,
 * reading and writing text, reading a leading integer, deleting a tree and taking a file
 * extension. unzip resolves each entry through entryFile, which keeps extraction inside the target
 * directory. Several helpers report failure by a return value or by doing nothing rather than by
 * throwing.
 */
package ru.valvirel.umkiosk.util;

import android.util.Log;

import io.reactivex.functions.Function;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

	/**
	 * Makes two passes over the entries: the first sums the uncompressed sizes of the files, and
	 * the second extracts them and passes processedBytes/size to the callback after every read, so
	 * 250 of 1000 bytes gives 0.25. Returns the callback's last value, or the passed-in progress
	 * when there is no callback or no data. The archive is opened outside the try, so a file that
	 * is not a zip throws instead of returning a negative value.
	 */
	public static int unzip(File zipFile, String targetDir, int progress,
			Function<Double, Integer> progressCallback) throws IOException {
		int result;
		int size;
		byte[] buffer = new byte[0x8000];
		FileOutputStream output = null;
		InputStream input;
		ZipFile zip = new ZipFile(zipFile);

		try {
			size = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					size += entry.getSize();
				}
			}
			int processedBytes = 0;
			entries = zip.entries();
			result = progress;
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();
				if (entry.isDirectory()) {
					File dir = entryFile(targetDir, entryName);
					// mkdirs also returns false for a folder that already exists, and only a
					// warning is logged.
					if (!dir.mkdirs()) {
						Log.w("unzip", "Failed to create directory " + dir.getName());
					}
				} else {
					File file = entryFile(targetDir, entryName);
					// An archive may name no folder entries, so the file's folder is made here.
					file.getParentFile().mkdirs();
					if (file.exists()) {
						if (!file.delete()) {
							Log.w("unzip", "Failed to replace " + file.getName());
						}
					}
					output = new FileOutputStream(file);
					input = zip.getInputStream(entry);
					int n;
					while ((n = input.read(buffer)) != -1) {
						output.write(buffer, 0, n);
						processedBytes += n;
						// a negative value from the callback stops writing the current entry
						if (progressCallback != null && ((result = progressCallback
								.apply(processedBytes / ((double) size)))) < 0) {
							break;
						}
					}
					output.close();
				}
			}
			return result;
		} catch (Exception e) {
			// errors are reported as the negated starting progress, never zero
			result = -progress;
			if (result == 0)
				result = -1;
			return result;
		} finally {
			// Closes the stream of the entry being written when an exception stopped the loop,
			// and the archive.
			if (output != null)
				output.close();
			zip.close();
		}
	}

	// Resolves a zip entry inside the target directory, rejecting entries that escape it
	private static File entryFile(String targetDir, String entryName) throws IOException {
		// Both paths are made canonical so that ".." is resolved before comparing: with target
		// /data/pkg, an entry ../x becomes /data/x and is rejected. Comparing against the root
		// plus a separator stops /data/pkg2 from passing as inside /data/pkg.
		File file = new File(targetDir, entryName);
		// A null targetDir is compared as the current directory, which matches how a File with a
		// null parent resolves the entry name.
		String rootPath = new File(targetDir == null ? "" : targetDir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
			throw new IOException("Zip entry outside target directory: " + entryName);
		}
		return file;
	}

	public static String getFileExtension(String fileName) {
		String ext;
		// The dot must come after the last slash, so dir.v1/file gives an empty string, while
		// a.tar.gz gives .gz with the dot included.
		int dotPos = fileName.lastIndexOf('.');
		int slashPos = fileName.lastIndexOf('/');
		if (dotPos >= 0 && dotPos > slashPos)
			ext = fileName.substring(dotPos);
		else
			ext = "";
		return ext;
	}

	public static void writeText(String fileName, String text) {
		try {
			FileOutputStream stream = new FileOutputStream(fileName);
			try {
				// The bytes use the platform default charset; a failed open or write is ignored
				// and the caller gets no signal.
				stream.write(text.getBytes());
				stream.flush();
			} finally {
				stream.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {

		}
	}

	public static void downloadFile(URL url, File outputFile)
			throws IOException {
		// An existing file is deleted and a missing one created first; if either step fails, the
		// method logs and returns without downloading or throwing.
		if (outputFile.exists()) {
			if (!outputFile.delete()) {
				Log.w("umkiosk", "Unable to delete " + outputFile.getName());
				return;
			}
		} else {
			if (!outputFile.createNewFile()) {
				Log.w("umkiosk", "Unable to create " + outputFile.getName());
				return;
			}
		}
		URLConnection connection = url.openConnection();
		connection.connect();
		// Copies in 10 KB chunks; both streams are closed even when a read or write throws, and
		// the exception still reaches the caller.
		InputStream input = new BufferedInputStream(url.openStream(), 10240);
		OutputStream output = null;
		try {
			output = new FileOutputStream(outputFile);
			byte data[] = new byte[10240];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
		} finally {
			if (output != null)
				output.close();
			input.close();
		}
	}

	/**
	 * A path that does not exist counts as deleted and returns true. The first child that cannot
	 * be deleted stops the walk, leaving the remaining children and the folder in place, and false
	 * is returned.
	 */
	public static boolean deleteRecursively(File targetPath) {
		boolean success = true;
		if (targetPath.exists()) {
			if (targetPath.isDirectory()) {
				for (File sub : targetPath.listFiles()) {
					success = deleteRecursively(sub);
					if (!success)
						break;
				}
			}
			if (success) {
				success = targetPath.delete();
			}
		}
		return success;
	}

	public static String readText(File file) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), "UTF-8"));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					// Every line, the last one included, ends with '\n', so \r\n endings come back
					// as \n. A read error returns an empty string, which looks the same as an
					// empty file.
					text.append(line);
					text.append('\n');
				}
			} finally {
				br.close();
			}
		} catch (IOException e) {
			return "";
		}
		return text.toString();

	}

	public static int readFirstInt(File file) {
		try {
			Scanner scanner = new Scanner(file);
			// Only the first line is read and trimmed, so " 42 " gives 42. A missing or empty file
			// or a non-numeric line gives -1, and so does a file that holds -1.
			if (scanner.hasNextLine()) {
				String line = scanner.nextLine().trim();
				scanner.close();
				return Integer.parseInt(line);
			}
			scanner.close();
		} catch (Exception e) {
		}
		return -1;
	}

}
