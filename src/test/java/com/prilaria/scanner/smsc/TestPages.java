package com.prilaria.scanner.smsc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import androidx.core.content.FileProvider;

/** Test data: drawn pages written into a document folder the way the app lays them out. */
final class TestPages {
    private TestPages() {}

    /** A white page with black printed words (large enough for tesseract). */
    static Bitmap page(int width, int height, String... lines) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(48);
        for (int i = 0; i < lines.length; i++) c.drawText(lines[i], 40, 100 + i * 80, p);
        return b;
    }

    static File writeJpeg(Bitmap b, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** FileProvider caches its roots statically, for the files dir of an earlier test: forget them. */
    static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Writes page pageNo of doc into Original, Edited and Thumbnail; returns the Edited file. */
    static File addPage(Context context, String doc, long pageNo, String... lines) throws IOException {
        File dir = new File(context.getFilesDir(), "SmartScan/" + doc);
        Bitmap b = page(600, 800, lines);
        for (String folder : new String[] {"Original", "Thumbnail"}) {
            writeJpeg(b, new File(dir, folder + "/Page_" + pageNo + ".jpg"));
        }
        return writeJpeg(b, new File(dir, "Edited/Page_" + pageNo + ".jpg"));
    }
}
