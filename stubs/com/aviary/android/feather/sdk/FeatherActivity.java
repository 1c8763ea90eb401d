/*
 * Stand-in for the Aviary photo editor's FeatherActivity (the SDK is discontinued and cannot be had).
 * It edits nothing: it writes the picture it was given (the intent's data, a path or a file:// Uri)
 * to the "output" Uri as a new image, registers that file in MediaStore as the media scanner would,
 * and returns RESULT_OK with "bitmap-changed" set. Without an input or output it returns
 * RESULT_CANCELED. It checks no API key.
 */
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri input = getIntent().getData();
        Uri output = getIntent().getParcelableExtra("output");
        if (input == null || output == null || input.getPath() == null || output.getPath() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        File target = new File(output.getPath());
        try {
            copy(new File(input.getPath()), target);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, target.getAbsolutePath());
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent result = new Intent();
        result.setData(Uri.fromFile(target));
        result.putExtra("bitmap-changed", true);
        setResult(RESULT_OK, result);
        finish();
    }

    private static void copy(File from, File to) throws IOException {
        File folder = to.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
