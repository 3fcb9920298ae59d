/*
 * Static helpers for an Android app. They cover reading assets straight out of the APK as a zip,
 * unpacking zip archives, reading a single long from a file or asset, reading manifest meta-data,
 * resolving resources by name, loading images, listing or deleting files, and opening links. The
 * methods keep no state between calls; they share only the log tag, and the unpack methods share
 * isInsideDir. Every extracted path goes through isInsideDir before anything is written.
 * getImageData and getImageBitmap both obtain their stream from getImageInputStream, which tries
 * the assets folder first and a file path second.
 */
package com.telvinix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.telvinix.diag.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Utils {
    private static final String TAG = "TelvinixUtils";

	/**
	 * Copies assets/name out of the APK zip into destFolder under the same name, overwriting any
	 * existing file. If the entry is missing, the zip is closed before the IOException is thrown,
	 * because the finally block below is not reached on that path. The nested finally blocks close
	 * the output, then the entry stream, then the zip.
	 */
	public static void unpackAssetsFile(String name, Activity activity, File destFolder)
			throws IOException {
		ZipFile apk = new ZipFile(activity.getPackageResourcePath());
		ZipEntry entry = apk.getEntry("assets/" + name);
		if (entry == null) {
			apk.close();
			throw new IOException("apk not contains file '" + name + "'");
		}
		InputStream in = apk.getInputStream(entry);
		try {
			FileOutputStream out = new FileOutputStream(new File(destFolder,
					name));
			try {
				byte b[] = new byte[4096];
				int n = 0;
				while ((n = in.read(b)) != -1)
					out.write(b, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
			apk.close();
		}
	}

	/**
	 * Returns true only when the file exists and its first token parses as a long equal to value.
	 * A missing file, non-numeric content or an IOException all give false. For example, a file
	 * holding "42\n" checked against 42 gives true.
	 */
	public static boolean checkFileValue(File file, long value) {
		if (!file.exists())
			return false;
		boolean result = false;
		try {
			FileInputStream fin = new FileInputStream(file);
			try {
				Scanner scanner = new Scanner(fin);
				if (scanner.hasNextLong())
					result = value == scanner.nextLong();
				scanner.close();
			} finally {
				fin.close();
			}
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Returns the first long token, or -1 for a missing file, a non-numeric start or an
	 * IOException, so a stored -1 cannot be told apart from a failure.
	 */
	public static long getFileValue(File file) {
		if (!file.exists())
			return -1;
		try {
			FileInputStream fin = new FileInputStream(file);
			try {
				Scanner scanner = new Scanner(fin);
				long fileValue = -1;
				if (scanner.hasNextLong())
					fileValue = scanner.nextLong();
				scanner.close();
				return fileValue;
			} finally {
				fin.close();
			}
		} catch (IOException e) {
		}
		return -1;
	}
	
	/**
	 * Works like getFileValue but reads assets/fileName from the APK. scanner.close() also closes
	 * the entry stream. The finally block closes the zip on every return, including the early -1
	 * for a missing entry.
	 */
	public static long getAssetsFileValue(String fileName, Activity activity) {
		try {
			ZipFile apk = new ZipFile(activity.getPackageResourcePath());
			try {
				ZipEntry entry = apk.getEntry("assets/" + fileName);
				if (entry == null)
					return -1;
				InputStream input = apk.getInputStream(entry);
				Scanner scanner = new Scanner(input);			
				long fileValue = -1;
				if (scanner.hasNextLong())
					fileValue = scanner.nextLong();
				scanner.close();
				return fileValue;
			} finally {
				apk.close();
			}
		} catch (IOException e) {
		}
		return -1;
	}
	
	/**
	 * Deletes each direct child of dir whose absolute path matches no entry of excludeFiles.
	 * Results of delete are ignored, and File.delete only removes a folder that is empty.
	 * excludeFiles must be non-null, though it may be empty.
	 */
	public static void removeAllFiles(final File dir,
			final File[] excludeFiles) {
		File[] files = dir.listFiles();
		// A missing folder has nothing to remove.
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			boolean exclude = false;
			for (int j = 0; j < excludeFiles.length; j++) {
				if (excludeFiles[j].getAbsolutePath().equals(
						files[i].getAbsolutePath())) {
					exclude = true;
					break;
				}
			}
			if (!exclude) {
				files[i].delete();
			}
		}
	}

	/**
	 * The warning is logged only when the package lookup fails or there is no meta-data bundle at
	 * all. A key that is absent from an existing bundle returns null without logging.
	 */
	public static String getManifestStringValue(final Context context,
			final String key) {
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				return ai.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		Log.w(TAG,
				"key " + key + " not found in the AndroidManifest.xml");
		return null;
	}

	/**
	 * Uses the same lookup as getManifestStringValue. Bundle.getInt gives 0 for an absent key or a
	 * non-int value, so a return of 0 is ambiguous.
	 */
	public static int getManifestIntegerValue(final Context context,
			final String key) {
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				return ai.metaData.getInt(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		Log.w(TAG,
				"key " + key + " not found in the AndroidManifest.xml");
		return 0;
	}

	public static long getManifestLongValue(final Context context,
			final String key) {
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				// Android keeps a numeric value as an Integer, or as a String past the int range;
				// other values give 0, as Bundle.getLong does.
				Object value = ai.metaData.get(key);
				try {
					// For example, Integer 5 becomes "5" and then 5; the String "3000000000"
					// parses to 3000000000; a Float 1.5 becomes "1.5", which throws and gives 0.
					return value == null ? 0 : Long.parseLong(value.toString());
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		Log.w(TAG,
				"key " + key + " not found in the AndroidManifest.xml");
		return 0;
	}

	public static boolean isHdDevice(final Context context) {
		// Small, normal and large screens are not HD, so only xlarge and undefined return true.
		int device_size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		if ((device_size == Configuration.SCREENLAYOUT_SIZE_LARGE)
				|| (device_size == Configuration.SCREENLAYOUT_SIZE_NORMAL)
				|| (device_size == Configuration.SCREENLAYOUT_SIZE_SMALL))
			return false;
		return true;
	}

	/**
	 * From API 8 onward it uses the app's external files folder and falls back to internal storage
	 * when that is unavailable and the call returns null. Before API 8 it builds the same
	 * Android/data/<package>/files path by hand and creates it. The mkdirs result is not checked.
	 */
	public static File getExternalFilesDir(final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			File externalFilesDir = context.getExternalFilesDir(null);
			if (externalFilesDir == null) {
				return context.getFilesDir();
			}
			return externalFilesDir;
		} else {
			final String packageName = context.getPackageName();
			final File externalPath = Environment.getExternalStorageDirectory();
			final File appFiles = new File(externalPath.getAbsolutePath() + "/"
					+ "Android/data/" + packageName + "/files");
			if (!appFiles.exists()) {
				appFiles.mkdirs();
			}
			return appFiles;
		}
	}

	/**
	 * An unknown name resolves to id 0. getString then throws Resources.NotFoundException, which
	 * is a RuntimeException, so the error is logged and "" is returned.
	 */
	public static String getStringResource(Context context, String name) {
		String res = "";
		try {
			res = context.getString(getResourceId(context, "string", name));
		} catch (RuntimeException e) {
			Log.e(TAG, "Can't get string resource!", e);
		}
		return res;
	}

	public static int getDrawable(Context context, String name) {
		int res = 0;
		try {
			res = getResourceId(context, "drawable", name);
		} catch (RuntimeException e) {
			Log.e(TAG, "Can't get drawable resource!", e);
		}
		return res;
	}

	/**
	 * getIdentifier returns 0 for an unknown name, and callers treat 0 as not found.
	 */
	public static int getResourceId(Context context, String defType,
			String name) {
		int res = 0;
		try {
			res = context.getResources().getIdentifier(name, defType,
					context.getPackageName());
		} catch (RuntimeException e) {
			Log.e(TAG, "Can't get resource!", e);
		}
		return res;
	}

	/**
	 * Extracts every entry whose full name equals fileNameExtract, ignoring case, to the same
	 * relative path under strPathDirUnzip. No folders are created here, so an entry in a subfolder
	 * needs that folder to exist already. If nothing matches, nothing is written.
	 */
	public static void unpackSingleFile(String strPathZipFile,
			String strPathDirUnzip, String fileNameExtract) throws IOException {
		ZipFile zipFile = new ZipFile(strPathZipFile);
		Enumeration<? extends ZipEntry> zipentries = zipFile.entries();
		while (zipentries.hasMoreElements()) {
			ZipEntry entry = zipentries.nextElement();

			if (entry.getName().equalsIgnoreCase(fileNameExtract)) {
				if (!isInsideDir(strPathDirUnzip, strPathDirUnzip + "/"
						+ entry.getName()))
					throw new IOException("zip entry '" + entry.getName()
							+ "' is outside of the target folder");
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(strPathDirUnzip + "/"
						+ entry.getName());

				byte[] buffer = new byte[1024 * 4];
				int len;
				while ((len = in.read(buffer)) >= 0)
					out.write(buffer, 0, len);
				in.close();
				out.close();
			}

		}
		zipFile.close();
	}

	/**
	 * Decodes the image, then re-encodes it as PNG. PNG is lossless, so the quality of 100 has no
	 * effect. Returns null when no stream opens, the data cannot be decoded, or an IOException
	 * occurs.
	 */
	public static byte[] getImageData(String img, Context context) {

		InputStream is = null;
		Bitmap bi = null;
		ByteArrayOutputStream ba = null;

		try {

			is = getImageInputStream(img, context);
			if (is == null) {
				return null;
			}

			// read image from input stream
			bi = BitmapFactory.decodeStream(is);
			if (bi == null) {
				is.close();
				return null;
			}

			// create byte array output stream
			ba = new ByteArrayOutputStream();

			// write to ByteArrayOutputStream
			bi.compress(Bitmap.CompressFormat.PNG, 100, ba);

			is.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// get the final byte array
		return ba.toByteArray();

	}

	/**
	 * Returns the decoded Bitmap directly. decodeStream gives null for undecodable data, and that
	 * null is passed through.
	 */
	public static Bitmap getImageBitmap(String img, Context context) {

		InputStream is = null;
		Bitmap bi = null;

		try {

			is = getImageInputStream(img, context);
			if (is == null) {
				return null;
			}

			// read image from input stream
			bi = BitmapFactory.decodeStream(is);

			is.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return bi;

	}

	/**
	 * An asset miss prints a stack trace even when the file-path fallback then succeeds. null is
	 * returned only when both sources fail. The caller must close the returned stream.
	 */
	public static InputStream getImageInputStream(String img, Context context) {

		InputStream is = null;

		try {

			try {
				is = context.getAssets().open(img);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (is == null) {
				is = new FileInputStream(img);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return is;

	}

	/**
	 * Directory entries are dropped first. Each remaining name under assets/ is returned without
	 * the prefix, so "assets/img/a.png" becomes "img/a.png".
	 */
	public static List<String> getFiles(String strPathZipFile)
			throws IOException {
		String prefix = "assets/";

		ZipFile zipFile = new ZipFile(strPathZipFile);
		Enumeration<? extends ZipEntry> zipentries = zipFile.entries();
		List<ZipEntry> zfiles = new ArrayList<ZipEntry>();
		while (zipentries.hasMoreElements()) {
			ZipEntry entry = zipentries.nextElement();
			if (!entry.isDirectory())
				zfiles.add(entry);
		}

		List<String> res = new ArrayList<String>();
		for (ZipEntry ze : zfiles) {
			if (ze.getName().startsWith(prefix)) {
				res.add(ze.getName().substring(prefix.length()));
			}

		}
		zipFile.close();
		return res;
	}

	/**
	 * Extracts the entries whose names start with strPathInZipFolder, or all entries when it is
	 * empty, into strPathDirUnzip with that prefix stripped. The first pass creates folders and
	 * the second writes files, creating each file's parent folders along the way. Any path outside
	 * the target throws IOException, possibly after some files have been written. The zip is
	 * deleted only after extraction succeeds and only when clearZip is set.
	 */
	public static void unpackZip(String strPathZipFile,
			String strPathInZipFolder, String strPathDirUnzip, boolean clearZip)
			throws IOException {

		ZipFile zipFile = new ZipFile(strPathZipFile);
		Enumeration<? extends ZipEntry> zipentries = zipFile.entries();
		List<ZipEntry> zfiles = new ArrayList<ZipEntry>();
		while (zipentries.hasMoreElements()) {
			ZipEntry entry = zipentries.nextElement();
			if (!entry.getName().startsWith(strPathInZipFolder)
					&& strPathInZipFolder.length() > 0)
				continue;

			if (entry.isDirectory()) {
				// Relative to the prefix too; the prefix's own entry is the target folder itself.
				String dstDir = entry.getName().substring(strPathInZipFolder.length());
				if (!isInsideDir(strPathDirUnzip, strPathDirUnzip + "/"
						+ dstDir))
					throw new IOException("zip entry '" + entry.getName()
							+ "' is outside of the target folder");
				// mkdir creates a single level and its result is ignored. A folder listed before
				// its parent may fail here, but the second pass still creates every parent a file
				// needs.
				new File(strPathDirUnzip + "/" + dstDir).mkdir();
			} else
				zfiles.add(entry);
		}

		for (ZipEntry entry : zfiles) {
			String dstFileraw = entry.getName();
			String dstFile = dstFileraw.substring(strPathInZipFolder.length());
			if (!isInsideDir(strPathDirUnzip, strPathDirUnzip + "/" + dstFile))
				throw new IOException("zip entry '" + dstFileraw
						+ "' is outside of the target folder");

			// Walks each '/' to create the leading folders in order. For "a/b/c.txt", indexOf('/',
			// 1) is 1, giving "a"; then indexOf('/', 2) is 3, giving "a/b"; then indexOf('/', 4)
			// is -1, which ends the loop.
			int file_pos = 0;
			while (dstFile.indexOf('/', file_pos + 1) > 0) {
				file_pos = dstFile.indexOf('/', file_pos + 1);
				if (!isInsideDir(strPathDirUnzip, strPathDirUnzip + "/"
						+ dstFile.substring(0, file_pos)))
					throw new IOException("zip entry '" + dstFileraw
							+ "' is outside of the target folder");
				new File(strPathDirUnzip + "/"
						+ dstFile.substring(0, file_pos)).mkdir();
			}

			InputStream in = zipFile.getInputStream(entry);
			OutputStream out = new FileOutputStream(strPathDirUnzip + "/"
					+ dstFile);

			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
		}
		zipFile.close();

		if (clearZip) {
			new File(strPathZipFile).delete();
		}
	}

	/**
	 * Canonical paths resolve ".." and symlinks before the prefix test. For example, dir
	 * "/data/out" and path "/data/out/../x" become "/data/x/", which does not start with
	 * "/data/out/", so the result is false.
	 */
	private static boolean isInsideDir(String dir, String path)
			throws IOException {
		String base = new File(dir + "/").getCanonicalPath();
		// The trailing separator stops "/data/out2" from counting as inside "/data/out"; the folder
		// itself counts as inside.
		if (!base.endsWith(File.separator))
			base += File.separator;
		return (new File(path).getCanonicalPath() + File.separator).startsWith(base);
	}

	/**
	 * The Intent is started from inside the posted Runnable. If no app handles the URI,
	 * startActivity throws ActivityNotFoundException on the UI thread, not in the caller.
	 */
	public static void showLink(final Activity activity, final String link) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(link));
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Returns absolute paths, or an empty list for a missing path. When recursive, folders are
	 * replaced by their contents, so empty folders do not appear. When not recursive, folders are
	 * listed alongside the files.
	 */
	public static List<String> getFilesInDirectory(String pathDir,
			boolean recursively) {
		List<String> ret = new ArrayList<String>();
		File file = new File(pathDir);
		if (!file.exists()) {
			return ret;
		}
		File[] dirFiles = file.listFiles();
		for (File dir : dirFiles) {
			if (dir.isDirectory() && recursively) {
				ret.addAll(getFilesInDirectory(dir.getAbsolutePath(), true));
			} else {
				ret.add(dir.getAbsolutePath());
			}
		}
		return ret;
	}
}
