/*
 * A manual run rather than a check. It launches GhostActivity on a given picture under
 * Robolectric, prints the photo view's size and where each placed sticker stands, then saves and
 * copies the written file into target for viewing. Background AsyncTask work is parked on a paused
 * executor and released only by settle, so each phase finishes before its results are printed.
 */
package com.pelrario.makemeghost;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pelrario.makemeghost.stickerselectionfragment.sticker.BitmapSticker;
import com.pelrario.makemeghost.stickerselectionfragment.view.GhostPhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a caller would, under Robolectric: mvn test -Dtest=GhostActivityRun -Dimage=PATH
 * It opens the picture, lets the face detection finish, presses Save and prints what it showed.
 */
@RunWith(RobolectricTestRunner.class)
public class GhostActivityRun {

    private int toastsSeen;

    @Test
    public void run() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        // This must come before the activity is built, so that its AsyncTasks land on this
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GhostActivity.class)
                .putExtra("imgPath", System.getProperty("image"))
                .putExtra("isGallery", true);
        GhostActivity activity = Robolectric.buildActivity(GhostActivity.class, intent).setup().get();
        settle(background);

        GhostPhotoView photoView = activity.findViewById(R.id.photoView);
        System.out.println("photo view: " + photoView.getWidth() + " x " + photoView.getHeight());
        for (BitmapSticker sticker : photoView.getImages()) {
            System.out.println("sticker " + activity.getResources().getResourceEntryName(sticker.getResId())
                    + " at (" + sticker.getCenterX() + ", " + sticker.getCenterY() + ")");
        }
        // An unreadable picture finishes the activity, and there is then nothing to save.
        if (activity.isFinishing()) {
            System.out.println("the activity finished");
            return;
        }

        shadowOf(activity).clickMenuItem(R.id.action_save);
        settle(background);
        for (File saved : activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            // Every file goes to the same copy path, so with several saved files the last one
            // listed is what remains.
            Path copy = Paths.get("target", "GhostActivityRun.png");
            Files.copy(saved.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("saved: " + saved + " (copied to " + copy.toAbsolutePath() + ")");
        }
    }

    private void settle(PausedExecutorService background) {
        // Each round lets main-thread work post background tasks and lets background results post
        // back, so chains of up to five hops complete.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            background.runAll();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Prints one line per toast shown since the previous call, each with the latest toast's
        // text.
        while (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen++;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
