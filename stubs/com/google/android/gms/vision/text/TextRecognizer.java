// Stand-in for Google Play services Vision's TextRecognizer (not served): hands the frame's bitmap
// to Debian's tesseract-ocr (`tesseract <png> stdout -l eng`) and returns its paragraphs as blocks.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {

    private static final String COMMAND = "tesseract";

    private TextRecognizer() {
    }

    /** True when the tesseract command can be run. */
    public boolean isOperational() {
        try {
            Process process = new ProcessBuilder(COMMAND, "--version")
                    .redirectErrorStream(true).start();
            readAll(process.getInputStream());
            // The real recognizer reports whether its on-device model is available. Here, each
            // call starts a tesseract process and blocks until it exits.
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Recognises the frame's bitmap; blocks are the paragraphs (separated by blank lines). */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File png = null;
        try {
            png = File.createTempFile("frame", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder(COMMAND, png.getAbsolutePath(), "stdout", "-l", "eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = readAll(process.getInputStream());
            if (process.waitFor() != 0)
                return blocks;
            // Unlike the real recognizer, blocks come only from blank-line splits of tesseract's
            // English-only text. They have no positions or lines and are keyed 0, 1, 2 and so on.
            // For example, "A\nB\n\nC" gives two blocks, "A\nB" and "C".
            for (String paragraph : text.replace("\f", "").split("\\n\\s*\\n")) {
                if (!paragraph.trim().isEmpty())
                    blocks.append(blocks.size(), new TextBlock(paragraph.trim()));
            }
        } catch (IOException e) {
            android.util.Log.e("TextRecognizer", "tesseract failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (png != null)
                png.delete();
        }
        return blocks;
    }

    /** Nothing is held between calls. */
    public void release() {
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
