package com.telvinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A game's start-up, run in Robolectric: shows the wait screen, unpacks and checks its version
 * stamp from the APK, lists the APK's assets, then closes the wait screen. Not part of the test
 * run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        game.startActivity(new Intent(game, WaitActivity.class));
        WaitActivity wait = Robolectric.buildActivity(WaitActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        System.out.println("wait screen shown: " + !wait.isFinishing());

        File dataDir = Utils.getExternalFilesDir(game);
        Utils.unpackAssetsFile("version.txt", game, dataDir);
        File stamp = new File(dataDir, "version.txt");
        long apkVersion = Utils.getAssetsFileValue("version.txt", game);
        System.out.println("version in the APK: " + apkVersion);
        System.out.println("version unpacked: " + Utils.getFileValue(stamp));
        System.out.println("unpacked version is current: " + Utils.checkFileValue(stamp, apkVersion));
        System.out.println("assets in the APK: " + Utils.getFiles(game.getPackageResourcePath()));

        WaitActivity.close();
        System.out.println("wait screen closed: " + wait.isFinishing());
    }
}
