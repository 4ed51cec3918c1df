/*
 * Stand-in for com.darsh.multipleimageselect.activities.AlbumSelectActivity (picker library not
 * served): hands on to the platform picker (ACTION_GET_CONTENT image/*, several at once), copies
 * each picked content Uri to a file in the cache dir, keeps at most the "limit" extra and returns
 * RESULT_OK with a ParcelableArrayList "images" of Image (path = the copied file).
 */
package com.darsh.multipleimageselect.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AlbumSelectActivity extends Activity {

    private static final int REQUEST_PICK = 1;
    private static final String TAG = "AlbumSelectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // In the real library the limit caps how many images can be selected while choosing. Here
        // the platform picker accepts any number, and picks beyond the limit are dropped silently,
        // in pick order.
        int limit = getIntent().getIntExtra("limit", Integer.MAX_VALUE);
        ArrayList<Image> images = new ArrayList<>();
        File dir = new File(getCacheDir(), "multipleimageselect");
        dir.mkdirs();
        long stamp = System.currentTimeMillis();
        // The real library lists the device's own media files and returns their paths. This stub
        // returns paths of fresh copies in the cache dir, and the copies are named .jpg whatever
        // the picked type. Picks that cannot be read are skipped without telling the caller.
        for (int i = 0; i < uris.size() && images.size() < limit; i++) {
            File file = new File(dir, "image_" + stamp + "_" + i + ".jpg");
            if (copy(uris.get(i), file)) {
                images.add(new Image(file.getAbsolutePath()));
            }
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra("images", images);
        setResult(RESULT_OK, result);
        finish();
    }

    private boolean copy(Uri uri, File file) {
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                file.delete();
                return false;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot copy " + uri, e);
            file.delete();
            return false;
        }
    }
}
