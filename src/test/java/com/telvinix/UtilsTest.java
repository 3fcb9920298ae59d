/*
 * Tests the static helpers of Utils under Robolectric. Each test gets a fresh Activity, which
 * serves as the Context, and a TemporaryFolder that holds every file and zip it builds. The first
 * tests cover normal use. The error-path tests expect -1, false, null, empty values or an
 * IOException instead of a crash. Several asserts depend on the APK's assets and resources:
 * version.txt holding "42\n", images/dot.png at 2x3 pixels, a game_title string and a splash
 * drawable. Private helpers build zips from name/text pairs, write and read UTF-8 files, and count
 * log entries under the TelvinixUtils tag.
 */
package com.telvinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * JUnit gives each test a new temporary root and deletes it afterwards, so files and zips
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so its package manager,
        // assets and resources are ready to use.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void unpackAssetsFileCopiesTheAsset() throws IOException {
        File dest = tmp.newFolder();
        Utils.unpackAssetsFile("version.txt", activity, dest);
        // The copy keeps the asset's own name and must match it byte for byte, including the
        // trailing newline.
        assertEquals("42\n", read(new File(dest, "version.txt")));
    }

    @Test
    public void fileValueIsTheFirstNumber() throws IOException {
        // From "1234 5" only the leading number counts: the value is 1234, so checking against
        // 1234 passes and checking against 5 fails.
        File file = write(tmp.newFile(), "1234 5");
        assertEquals(1234, Utils.getFileValue(file));
        assertTrue(Utils.checkFileValue(file, 1234));
        assertFalse(Utils.checkFileValue(file, 5));
    }

    @Test
    public void assetsFileValueIsReadFromTheApk() {
        assertEquals(42, Utils.getAssetsFileValue("version.txt", activity));
    }

    @Test
    public void removeAllFilesKeepsTheExcludedOnes() throws IOException {
        File dir = tmp.newFolder();
        File keep = write(new File(dir, "keep.txt"), "k");
        write(new File(dir, "a.txt"), "a");
        write(new File(dir, "b.txt"), "b");
        // keep is the same path that sits in the directory, so it should survive while a.txt and
        // b.txt are deleted.
        Utils.removeAllFiles(dir, new File[] { keep });
        assertArrayEquals(new File[] { keep }, dir.listFiles());
        Utils.removeAllFiles(new File(dir, "gone"), new File[0]); // nothing to remove, no throw
    }

    @Test
    public void manifestValuesAreReadFromMetaData() {
        Bundle metaData = new Bundle();
        metaData.putString("server", "play");
        metaData.putInt("build", 7);
        // As Android keeps them: a number as an Integer, one past the int range as a String.
        metaData.putInt("stamp", 1234567);
        metaData.putString("big", "12345678901");
        // Installs the bundle on the application info that the package manager returns for this
        // package, which is where Utils reads manifest meta-data.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(
                activity.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("play", Utils.getManifestStringValue(activity, "server"));
        assertEquals(7, Utils.getManifestIntegerValue(activity, "build"));
        // getManifestLongValue must handle both stored forms: an Integer such as 1234567 and the
        // String "12345678901", which is beyond the int range.
        assertEquals(1234567, Utils.getManifestLongValue(activity, "stamp"));
        assertEquals(12345678901L, Utils.getManifestLongValue(activity, "big"));
    }

    @Test
    public void manifestWithoutMetaDataGivesDefaultsAndWarns() {
        assertNull(Utils.getManifestStringValue(activity, "server"));
        assertEquals(0, Utils.getManifestIntegerValue(activity, "build"));
        assertEquals(0, Utils.getManifestLongValue(activity, "stamp"));
        // Each of the three lookups should log exactly one WARN when no meta-data bundle exists.
        assertLogged(Log.WARN, 3);
    }

    @Test
    public void onlyXlargeScreensAreHd() {
        assertFalse(Utils.isHdDevice(activity));
        RuntimeEnvironment.setQualifiers("xlarge");
        // The second call passes the application context, whose configuration reflects the xlarge
        // qualifier just set.
        assertTrue(Utils.isHdDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void externalFilesDirFallsBackToInternal() {
        assertEquals(activity.getExternalFilesDir(null), Utils.getExternalFilesDir(activity));
        // A wrapper whose getExternalFilesDir returns null, as when external storage is
        // unavailable; Utils should then return getFilesDir().
        ContextWrapper unmounted = new ContextWrapper(activity) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        assertEquals(activity.getFilesDir(), Utils.getExternalFilesDir(unmounted));
    }

    @Test
    public void resourcesAreFoundByName() {
        assertEquals("Telvinix", Utils.getStringResource(activity, "game_title"));
        int splash = Utils.getDrawable(activity, "splash");
        assertNotEquals(0, splash);
        // A non-zero id means the drawable was found, and it must match the generic lookup with
        // type "drawable".
        assertEquals(splash, Utils.getResourceId(activity, "drawable", "splash"));
    }

    @Test
    public void unpackSingleFileExtractsOnlyThatEntry() throws IOException {
        File zip = zip("a.txt", "A", "b.txt", "B");
        File out = tmp.newFolder();
        // The name is given as "B.TXT", yet b.txt comes out, so entry names are matched without
        // regard to case; only that entry is written, under its stored name.
        Utils.unpackSingleFile(zip.getPath(), out.getPath(), "B.TXT");
        assertEquals(Collections.singletonList("b.txt"), Arrays.asList(out.list()));
        assertEquals("B", read(new File(out, "b.txt")));
    }

    @Test
    public void imagesLoadFromAssetsThenFiles() throws IOException {
        // A relative path is served from the APK's assets.
        Bitmap fromAssets = Utils.getImageBitmap("images/dot.png", activity);
        assertEquals(2, fromAssets.getWidth());
        assertEquals(3, fromAssets.getHeight());

        // This PNG lives only on disk, so the same calls must fall back to the file system for a
        // path not found in assets.
        File png = tmp.newFile("shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // getImageData returns encoded image bytes, which decode back to the 4x5 bitmap.
        byte[] data = Utils.getImageData(png.getPath(), activity);
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(4, decoded.getWidth());
        assertEquals(5, decoded.getHeight());
        assertEquals(4, Utils.getImageBitmap(png.getPath(), activity).getWidth());
    }

    @Test
    public void getFilesListsTheApkAssets() throws IOException {
        // Asset names are expected relative to the assets folder, and the set comparison ignores
        // order.
        assertEquals(set("images/dot.png", "version.txt"), new HashSet<>(Utils.getFiles(activity.getPackageResourcePath())));
    }

    @Test
    public void unpackZipExtractsAllOrOneFolder() throws IOException {
        // Names ending in "/" are directory entries and get empty contents.
        File zip = zip("data/", "", "data/empty/", "", "data/x/y.bin", "Y", "data/z.txt", "Z", "top.txt", "T");
        File all = tmp.newFolder();
        // An empty prefix extracts every entry with its full path, and false keeps the zip.
        Utils.unpackZip(zip.getPath(), "", all.getPath(), false);
        assertEquals("Y", read(new File(all, "data/x/y.bin")));
        assertEquals("T", read(new File(all, "top.txt")));
        assertTrue(zip.exists());

        File folder = tmp.newFolder();
        // The prefix "data/" is stripped from output paths. top.txt is skipped, the empty folder
        // is still created, and true deletes the zip afterwards.
        Utils.unpackZip(zip.getPath(), "data/", folder.getPath(), true);
        assertEquals("Y", read(new File(folder, "x/y.bin")));
        assertEquals("Z", read(new File(folder, "z.txt")));
        assertFalse(new File(folder, "top.txt").exists());
        assertTrue(new File(folder, "empty").isDirectory());
        assertFalse(new File(folder, "data").exists());
        assertFalse(zip.exists());
    }

    @Test
    public void showLinkOpensTheBrowserFromAnyThread() throws InterruptedException {
        // showLink runs on a background thread and is expected to post its work to the main
        // looper; join makes sure the post has happened before idle() runs it.
        Thread game = new Thread(() -> Utils.showLink(activity, "https://example.com/news"));
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());
    }

    @Test
    public void filesInDirectoryAreListedFlatOrRecursively() throws IOException {
        File dir = tmp.newFolder();
        File top = write(new File(dir, "a.txt"), "a");
        File sub = new File(dir, "sub");
        sub.mkdir();
        File nested = write(new File(sub, "b.txt"), "b");
        // A flat listing returns both the file and the subfolder. A recursive listing returns only
        // files, found by descending into sub. A folder that does not exist gives an empty list.
        assertEquals(set(top.getPath(), sub.getPath()), new HashSet<>(Utils.getFilesInDirectory(dir.getPath(), false)));
        assertEquals(set(top.getPath(), nested.getPath()), new HashSet<>(Utils.getFilesInDirectory(dir.getPath(), true)));
        assertTrue(Utils.getFilesInDirectory(new File(dir, "none").getPath(), true).isEmpty());
    }

    // Error paths

    @Test
    public void missingOrNonNumericStampsGiveMinusOneOrFalse() throws IOException {
        File missing = new File(tmp.getRoot(), "missing");
        File text = write(tmp.newFile(), "v12");
        assertEquals(-1, Utils.getFileValue(missing));
        // A missing file never counts as current, even when the expected value equals the -1 error
        // result.
        assertFalse(Utils.checkFileValue(missing, -1));
        assertEquals(-1, Utils.getFileValue(text));
        // "v12" does not start with a number, so its value is -1 and it fails the check even
        // against 12.
        assertFalse(Utils.checkFileValue(text, 12));
        assertEquals(-1, Utils.getAssetsFileValue("missing.txt", activity));
    }

    @Test
    public void missingAssetIsAnIOException() throws IOException {
        File dest = tmp.newFolder();
        assertThrows(IOException.class, () -> Utils.unpackAssetsFile("missing.txt", activity, dest));
        // A failed unpack must leave no partial file behind.
        assertEquals(0, dest.list().length);
    }

    @Test
    public void unknownResourceNamesGiveEmptyValuesAndLogAnError() {
        assertEquals("", Utils.getStringResource(activity, "no_such_string"));
        assertEquals(0, Utils.getDrawable(activity, "no_such_drawable"));
        // The two failed lookups together should log exactly one ERROR.
        assertLogged(Log.ERROR, 1);
    }

    @Test
    public void zipEntriesEscapingTheFolderAreRefused() throws IOException {
        File out = tmp.newFolder("out");
        File single = zip("../evil.txt", "E");
        // out sits directly in the temporary root, so "../evil.txt" resolves to the root's
        // evil.txt, outside the target folder, and the unpack must refuse it.
        assertThrows(IOException.class, () -> Utils.unpackSingleFile(single.getPath(), out.getPath(), "../evil.txt"));
        File zip = zip("data/ok.txt", "O", "data/../../evil.txt", "E");
        // After "data/" is stripped, "../../evil.txt" again resolves outside out. The zip must
        // survive even though the delete flag is true, and nothing may be written outside out.
        assertThrows(IOException.class, () -> Utils.unpackZip(zip.getPath(), "data/", out.getPath(), true));
        assertTrue(zip.exists());
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void missingOrBrokenImageGivesNull() throws IOException {
        String path = new File(tmp.getRoot(), "none.png").getPath();
        assertNull(Utils.getImageInputStream(path, activity));
        assertNull(Utils.getImageBitmap(path, activity));
        assertNull(Utils.getImageData(path, activity));
        // Once invalid data is not allowed, Robolectric's decoder returns null for bytes that are
        // not an image, and getImageData should pass that null on.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes as a device does
        assertNull(Utils.getImageData(write(tmp.newFile(), "not an image").getPath(), activity));
    }

    /**
     * Counts only entries at the given level, so warnings and errors are checked separately.
     */
    private static void assertLogged(int level, int count) {
        int seen = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TelvinixUtils")) {
            if (item.type == level)
                seen++;
        }
        assertEquals(count, seen);
    }

    /**
     * Arguments alternate name then contents; an odd count would index past the end at i + 1.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File file = tmp.newFile();
        // Closing the stream finishes the archive, so the zip is complete before the file is
        // returned.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Sets keep the comparisons independent of the order in which listings are returned.
     */
    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }
}
