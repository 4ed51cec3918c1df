/*
 * Stand-in for gun0912.tedimagepicker.TedImagePickerActivity (picker library not served): a
 * transparent screen that hands on to the platform picker (ACTION_GET_CONTENT image/*, several at
 * once), keeps at most the maximum count (showing the builder's message when more were picked)
 * and gives the picked Uris to the listener. A cancelled pick calls no listener.
 */
package gun0912.tedimagepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import gun0912.tedimagepicker.builder.listener.OnMultiSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class TedImagePickerActivity extends Activity {

    private static final int REQUEST_PICK = 1;
    private static final String EXTRA_MAX_COUNT = "maxCount";
    private static final String EXTRA_MAX_COUNT_MESSAGE = "maxCountMessage";

    /** A listener cannot travel in an Intent; the one of the latest start waits here. */
    private static OnMultiSelectedListener pendingListener;

    public static void start(Context context, int maxCount, String maxCountMessage, OnMultiSelectedListener listener) {
        pendingListener = listener;
        Intent intent = new Intent(context, TedImagePickerActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(EXTRA_MAX_COUNT_MESSAGE, maxCountMessage);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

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
        OnMultiSelectedListener listener = pendingListener;
        pendingListener = null;
        finish();
        if (resultCode != RESULT_OK || data == null || listener == null) {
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
        int maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, Integer.MAX_VALUE);
        if (uris.size() > maxCount) {
            String message = getIntent().getStringExtra(EXTRA_MAX_COUNT_MESSAGE);
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            uris = new ArrayList<>(uris.subList(0, maxCount));
        }
        listener.onSelected(uris);
    }
}
