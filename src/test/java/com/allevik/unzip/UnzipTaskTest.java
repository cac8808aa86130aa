/*
 * Calls UnzipTask.unzipFiles directly on a zip in the song folder and reads its static success
 * flag. New entries are written, a naat already present is not overwritten, an entry whose path
 * leads out of the folder is skipped, and the zip is deleted afterwards. With no zip, success is
 * false.
 */
package com.allevik.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allevik.globaldata.AppConstants;
import com.sellerex.naats.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UnzipTaskTest extends AppTestBase {

    @Test
    public void entriesOutsideTheSongFolderAreSkippedAndExistingNaatsKept() throws Exception {
        File folder = AppConstants.storageDir;
        writeFile(new File(folder, "naat_2.mp3"), 3);
        // The zip has to sit in storageDir as temp_ plus zipName, which is where unzipFiles reads
        // it.
        File zip = new File(folder, "temp_" + AppConstants.zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The third entry climbs out of the song folder into a sibling folder.
            for (String name : new String[] {"naat_1.mp3", "naat_2.mp3", "../AlleVik2/naat_3.mp3"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write("new naat".getBytes());
            }
        }

        UnzipTask.unzipFiles();
        assertTrue(UnzipTask.success);
        assertEquals("new naat", new String(Files.readAllBytes(new File(folder, "naat_1.mp3").toPath())));
        // naat_2.mp3 keeps its three bytes rather than the eight of the new content.
        assertEquals(3, new File(folder, "naat_2.mp3").length());
        assertFalse(new File(folder.getParentFile(), "AlleVik2/naat_3.mp3").exists());
        assertFalse(zip.exists());
    }

    @Test
    public void aMissingZipFails() {
        // success is static and keeps its value between calls, so it is set to true first to show
        // that unzipFiles itself clears it.
        UnzipTask.success = true;
        UnzipTask.unzipFiles();
        assertFalse(UnzipTask.success);
    }
}
