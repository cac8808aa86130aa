/*
 * Extracts the downloaded archive at storageDir/temp_naat-collection-full.zip into storageDir on a
 * background thread, then deletes the archive. Entries whose canonical path would land outside
 * storageDir are skipped, folders are created, and files that already exist are left untouched.
 * unzipFiles records its outcome in the static success flag. onPostExecute passes that flag to the
 * UnzipListener given through setCallback, which must be set before the task finishes.
 */
package com.allevik.unzip;

import android.os.AsyncTask;
import android.util.Log;

import com.allevik.globaldata.AppConstants;
import com.allevik.listeners.UnzipListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends AsyncTask {
    UnzipListener callback;
    public static boolean success = false;

    @Override
    protected Object doInBackground(Object[] files) {
        return extract();
    }

    @Override
    protected void onPostExecute(Object f) {
        notifyResult((Boolean) f);
    }

    public void setCallback(UnzipListener cb) {
        this.callback = cb;
    }

    /**
     * Returns false only if an exception escapes unzipFiles, which catches its own.
     */
    protected Boolean extract(String... file) {
        try {
            unzipFiles();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    protected void notifyResult(Boolean f) {
        // The listener receives the static success flag; the Boolean passed in is not used.
        callback.onUnzipComplete(success);
    }

    public static void unzipFiles() {
        String path = AppConstants.storageDir.getAbsolutePath() + "/temp_" + AppConstants.zipName;
        try {
            FileInputStream fin = new FileInputStream(path);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.e("Decompress", "Unzipping " + ze.getName());
                File file = new File(AppConstants.storageDir.getAbsolutePath(), ze.getName());
                // For example, an entry named ../x.mp3 resolves to the folder above storageDir and
                // is skipped.
                if (!isInsideStorageDir(file)) {
                    Log.e("Decompress", "Skipping entry outside storage folder: " + ze.getName());
                    zin.closeEntry();
                    continue;
                }
                // Folders are created, with the folders of the files inside them. Files already
                // present are skipped
                if (ze.isDirectory()) {
                    file.mkdirs();
                } else if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, len);
                    }
                    fout.close();
                } else {
                    // An existing file is not overwritten; closing the entry moves past its data.
                    zin.closeEntry();
                }

            }
            zin.close();
            // success is set, and the archive deleted, only after every entry is processed; on any
            // exception the archive is kept and success is false.
            success = true;
            File zipFile = new File(path);
            if (zipFile.exists()) {
                zipFile.delete();
            }
        } catch (Exception e) {
            Log.e("Decompress", "Exception " + e.toString());
            success = false;
        }
    }

    private static boolean isInsideStorageDir(File file) throws IOException {
        // The trailing separator keeps a sibling like "/AlleVik2/x" from matching the base
        // "/AlleVik/".
        String base = AppConstants.storageDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
