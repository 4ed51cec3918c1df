package com.prilaria.scanner.smsc;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips the SmartScan folder into a chosen document and puts it back from one. Entries are named
 * "SmartScan/<document>/<folder>/<file>".
 */
public class BackupArchive {

    private static final String FOLDER = "SmartScan";

    /**
     * Writes every file under folderPath into the zip at zipUri. Returns false when the zip cannot
     * be written.
     */
    public boolean backup(String folderPath, Uri zipUri, Context context) {
        try (OutputStream out = context.getContentResolver().openOutputStream(zipUri)) {
            if (out == null) {
                return false;
            }
            ZipOutputStream zip = new ZipOutputStream(out);
            addToZip(zip, new File(folderPath), FOLDER + "/");
            zip.finish();
            return true;
        } catch (IOException e) {
            Log.e("BackupArchive", "backup failed", e);
            return false;
        }
    }

    private void addToZip(ZipOutputStream zip, File dir, String entryPath) throws IOException {
        zip.putNextEntry(new ZipEntry(entryPath));
        zip.closeEntry();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, entryPath + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(entryPath + file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    ImageStore.copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Writes the zip's entries under filesDir as the backup wrote them, replacing files of the same
     * name. Returns false when the zip cannot be read or holds no entry (a file that is no zip).
     */
    public boolean restore(Uri zipUri, Context context, String filesDir) {
        try (InputStream in = context.getContentResolver().openInputStream(zipUri)) {
            if (in == null) {
                return false;
            }
            ZipInputStream zip = new ZipInputStream(in);
            ZipEntry entry;
            boolean restored = false;
            while ((entry = zip.getNextEntry()) != null) {
                restored = true;
                File target = new File(filesDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        ImageStore.copy(zip, out);
                    }
                }
            }
            return restored;
        } catch (IOException e) {
            Log.e("BackupArchive", "restore failed", e);
            return false;
        }
    }
}
