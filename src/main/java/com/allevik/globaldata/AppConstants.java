/*
 * Shared static settings for downloads: file names, the storage folder under external storage, and
 * server URLs that stay null until GlobalClass.updateApiUrls assigns them.
 */
package com.allevik.globaldata;

import android.os.Environment;

import java.io.File;

public class AppConstants {
    public static String apiBaseUrl = null;
    public static String zipUrl = null;
    public static int lastIndex = 66;
    public static String audioExtension = ".mp3";
    public static String zipName = "naat-collection-full.zip";

    public static String folderName = "AlleVik/";
    public static File storageDir = new File(Environment.getExternalStorageDirectory(), folderName);

}
