// Stand-in for Firebase ML Kit's on-device FirebaseVisionTextRecognizer (not served): recognises on
// a background thread through the Vision TextRecognizer stand-in (tesseract); the Task's listeners
// run on the main thread.
package com.google.firebase.ml.vision.text;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Unlike ML Kit's recogniser, whose result holds blocks, lines and their bounds, this stub runs
 * the Vision TextRecognizer and keeps only the blocks' strings, joined by newlines in key order.
 */
public class FirebaseVisionTextRecognizer implements Closeable {

    private final TextRecognizer recognizer = new TextRecognizer.Builder(null).build();

    public FirebaseVisionTextRecognizer() {
    }

    public Task<FirebaseVisionText> processImage(final FirebaseVisionImage image) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<FirebaseVisionText>() {
            @Override
            public FirebaseVisionText call() {
                SparseArray<TextBlock> blocks = recognizer.detect(
                        new Frame.Builder().setBitmap(image.getBitmap()).build());
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < blocks.size(); i++) {
                    if (i > 0)
                        text.append("\n");
                    text.append(blocks.valueAt(i).getValue());
                }
                return new FirebaseVisionText(text.toString());
            }
        });
    }

    @Override
    public void close() throws IOException {
        recognizer.release();
    }
}
