/*
 * Saves a bitmap as a PNG on a background thread and reports the result with a toast on the UI
 * thread. doInBackground returns the new File, or null on any failure, and onPostExecute picks the
 * toast from that.
 */
package com.pelrario.makemeghost.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.pelrario.makemeghost.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap as a new PNG file in the app's pictures folder off the UI thread, then tells
 * the user where it went.
 */
public class SaveImageTask extends AsyncTask<Void, Void, File> {

    private final Activity activity;
    private final Bitmap bitmap;

    public SaveImageTask(Activity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    protected File doInBackground(Void... params) {
        try {
            File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // This is null when external storage is not available.
            if (folder == null) {
                return null;
            }
            // createTempFile makes a new, uniquely named file, so earlier saves are never
            // overwritten.
            File file = File.createTempFile("ghost_", ".png", folder);
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    return file;
                }
            }
            // A failed encode leaves a partial file behind, so it is removed before failure is
            // reported.
            file.delete();
        } catch (IOException e) {
            // reported below as a failed save
        }
        return null;
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null) {
            Toast.makeText(activity, activity.getString(R.string.image_saved, file.getPath()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, R.string.unable_to_save, Toast.LENGTH_LONG).show();
        }
    }
}
