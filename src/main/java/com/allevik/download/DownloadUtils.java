/*
 * Settles files that the system DownloadManager writes into AppConstants.storageDir under
 * temporary names, together with the DownloadDatabase rows that track pending downloads.
 * checkDownloadStatus reads one DownloadManager query row, cleans up failed downloads and passes
 * successful ones to verifyDownloadedFile. The verify, recover and completeness checks compare a
 * file's length with the expected size at the same index in the file_size_array string resource.
 * verifyDownloadedFile and recoverTempFiles strip the five-character prefix from a matching file
 * through renameFile, and rows are removed through deleteDownloadRow. deleteFile and
 * deleteTempFiles remove leftovers.
 */
package com.allevik.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.AppConstants;
import com.allevik.services.DownloadService;

import java.io.File;
import java.util.HashMap;

public class DownloadUtils
{
    /**
     * Reads status and reason from the cursor's current row, so the caller must already have moved
     * the cursor onto a row, for example with moveToFirst. The returned map has exactly one of
     * chk_failed, chk_successful and chk_running set to true. Paused, pending, running and any
     * unlisted status all count as running. downloadStatus and statusMsg only feed the log line.
     */
    public static HashMap checkDownloadStatus(Context context, Cursor c, String tempName, int downloadId, int audioNumber)
    {
        boolean chk_failed = false, chk_successful = false, chk_running = false;
        String downloadStatus = "";
        String statusMsg = "";

        final int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        final int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

        switch (status)
        {
            case DownloadManager.STATUS_PAUSED:
                downloadStatus = "STATUS_PAUSED";
                chk_running = true;
                // The reason is decoded only for the log, and a reason not listed here leaves
                // statusMsg empty.
                switch (reason)
                {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        statusMsg = "PAUSED_QUEUED_FOR_WIFI";
                        break;
                    case DownloadManager.PAUSED_UNKNOWN:
                        statusMsg = "PAUSED_UNKNOWN";
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        statusMsg = "PAUSED_WAITING_FOR_NETWORK";
                        break;
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        statusMsg = "PAUSED_WAITING_TO_RETRY";
                        break;
                }
                break;
            case DownloadManager.STATUS_PENDING:
                downloadStatus = "STATUS_PENDING";
                chk_running = true;
                break;
            case DownloadManager.STATUS_RUNNING:
                downloadStatus = "STATUS_RUNNING";
                chk_running = true;
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                downloadStatus = "STATUS_SUCCESSFUL";
                chk_successful = true;
                statusMsg += "Filename:\n";
                break;
            case DownloadManager.STATUS_FAILED:
                downloadStatus = "STATUS_FAILED";
                chk_failed = true;
                switch (reason)
                {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        statusMsg = "ERROR_CANNOT_RESUME";
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        statusMsg = "ERROR_DEVICE_NOT_FOUND";
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        statusMsg = "ERROR_FILE_ALREADY_EXISTS";
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        statusMsg = "ERROR_FILE_ERROR";
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        statusMsg = "ERROR_HTTP_DATA_ERROR";
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        statusMsg = "ERROR_INSUFFICIENT_SPACE";
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        statusMsg = "ERROR_TOO_MANY_REDIRECTS";
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        statusMsg = "ERROR_UNHANDLED_HTTP_CODE";
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        statusMsg = "ERROR_UNKNOWN";
                        break;
                }

                // The manager is static in DownloadService and stays null until that service has
                // been created, so a NullPointerException is caught here and the cleanup below
                // still runs.
                try
                {
                    DownloadService.downloadManager.remove(downloadId);
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }

                // A failed download leaves nothing behind. The partial file is deleted, and the
                // row is deleted by download_id, the key this method was given.
                deleteFile(tempName);
                deleteDownloadRow(context, "download_id", downloadId);
                break;
            default:
                chk_running = true;
                break;
        }

        // A successful status gets its size check before the map is returned. chk_successful
        // reflects DownloadManager's status, not the result of that check.
        if (chk_successful)
        {
            verifyDownloadedFile(context, tempName, audioNumber);
        }

        HashMap<String, Boolean> hm = new HashMap<>();
        hm.put("chk_failed", chk_failed);
        hm.put("chk_successful", chk_successful);
        hm.put("chk_running", chk_running);

        Log.e("On Status Check", downloadStatus+"::::"+statusMsg);
        return hm;
    }

    /**
     * Returns true only when the temp file exists and its length equals the expected size at
     * audioNumber, which must be a valid index into file_size_array. Without that resource the
     * expected size stays 0, so only an empty file matches.
     */
    public static boolean verifyDownloadedFile(Context context, String tempName, int audioNumber)
    {
        int filesize_id = context.getResources().getIdentifier("file_size_array", "array", context.getPackageName());

        double fileLength = 0;

        if (filesize_id > 0)
        {
            String[] fileSizeArray = context.getResources().getStringArray(filesize_id);
            fileLength = Double.parseDouble(fileSizeArray[audioNumber]);
        }

        File file = new File(AppConstants.storageDir.getAbsolutePath(), tempName);

        if (file.exists())
        {
            // The comparison is done on doubles: an entry "1048576" parses to 1048576.0 and
            // matches a file of exactly 1,048,576 bytes.
            double fl = file.length();

            if (fl == fileLength)
            {
                // substring(5) drops the five characters of the "temp_" prefix that
                // DownloadService adds, so "temp_a.mp3" becomes "a.mp3".
                renameFile(tempName, tempName.substring(5, tempName.length()));
                deleteDownloadRow(context, "song_no", audioNumber);
                return true;
            }
            else
            {
                // A file shorter than expected is deleted together with its song_no row.
                if (fl < fileLength)
                {
                    deleteFile(tempName);
                    deleteDownloadRow(context, "song_no", audioNumber);
                    return false;
                }
            }
        }
        else
        {
            // With no file on disk, only the row needs removing.
            deleteDownloadRow(context, "song_no", audioNumber);
            return false;
        }

        // Reached only when the file is larger than expected; both the file and its row are kept.
        return false;
    }

    /**
     * Scans storageDir for temp files whose name and length match the entries at the same index in
     * file_temp_names and file_size_array. Each match is renamed to its final name and its row is
     * removed. A temp file that matches no name, or matches a name at a different size, is left
     * untouched.
     */
    public static void recoverTempFiles(Context context)
    {
        int filesize_id = context.getResources().getIdentifier("file_size_array", "array", context.getPackageName());
        int fileNamesArray_id = context.getResources().getIdentifier("file_temp_names", "array", context.getPackageName());

        String[] filesize_array = new String[0];
        String[] file_names_array = new String[0];

        if (filesize_id > 0)
        {
            filesize_array = context.getResources().getStringArray(filesize_id);
        }

        if (fileNamesArray_id > 0)
        {
            file_names_array = context.getResources().getStringArray(fileNamesArray_id);
        }

        File downloadDirectory = new File(AppConstants.storageDir.getAbsolutePath());

        File[] files = downloadDirectory.listFiles();

        // listFiles returns null when storageDir is not a directory or an I/O error occurs, and
        // then nothing happens.
        if (files != null)
        {
            for (File f : files)
            {
                String name = f.getName();

                if (name.contains("temp"))
                {
                    long bytes = f.length();
                    // Covers indices 0 to 66, so both resource arrays need at least 67 entries.
                    // DownloadService fetches positions above 66 as a zip. The song_no removed
                    // here is the index, the 0-based position DownloadService stores.
                    for (int i = 0; i<=66; i++)
                    {
                        if (name.equals(file_names_array[i]))
                        {
                            if (bytes == Double.parseDouble(filesize_array[i]))
                            {
                                renameFile(name, name.substring(5, name.length()));
                                deleteDownloadRow(context, "song_no", i);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like verifyDownloadedFile but never renames. An exact size match returns true and
     * leaves the file under its temp name. Any other length, larger or smaller, deletes the file
     * and the song_no row.
     */
    public static boolean isDownloadComplete(Context context, String tempName, int audioNumber)
    {
        int filesize_id = context.getResources().getIdentifier("file_size_array", "array", context.getPackageName());

        double fileLength = 0;

        if (filesize_id > 0)
        {
            String[] fileSizeArray = context.getResources().getStringArray(filesize_id);
            fileLength = Double.parseDouble(fileSizeArray[audioNumber]);
        }

        File file = new File(AppConstants.storageDir.getAbsolutePath(), tempName);

        if (file.exists())
        {
            double fl = file.length();

            if (fl == fileLength)
            {
                return true;
            }
            else
            {
                deleteFile(tempName);
                deleteDownloadRow(context, "song_no", audioNumber);
                return false;
            }
        }
        else
        {
            deleteDownloadRow(context, "song_no", audioNumber);
            return false;
        }
    }

    /**
     * Both names resolve inside storageDir, and a missing source file makes this a no-op.
     */
    public static void renameFile(String oldName, String newName)
    {
        File oldFile = new File(AppConstants.storageDir.getAbsolutePath(), oldName);
        File newFile = new File(AppConstants.storageDir.getAbsolutePath(), newName);

        if (oldFile.exists())
        {
            oldFile.renameTo(newFile);
        }
    }

    public static void deleteFile(String tempName)
    {
        File file = new File(AppConstants.storageDir.getAbsolutePath(), tempName);

        if (file.exists())
            file.delete();
    }

    /**
     * Opens a fresh database connection for each call and closes it again, deleting rows whose
     * given column, such as download_id or song_no, equals value.
     */
    public static void deleteDownloadRow(Context context, String column, int value)
    {
        DownloadDatabase db = new DownloadDatabase(context);
        db.open();
        db.deleteDownload(column, value);
        db.close();
    }

    /**
     * Matches "temp" anywhere in a name, the same test recoverTempFiles uses. Files already
     * renamed by verifyDownloadedFile have lost the temp_ prefix and escape it, unless "temp"
     * appears elsewhere in the name.
     */
    public static void deleteTempFiles()
    {
        File downloadDirectory = new File(AppConstants.storageDir.getAbsolutePath());

        File[] files = downloadDirectory.listFiles();

        if (files != null)
        {
            for (File f : files)
            {
                String name = f.getName();

                if (name.contains("temp"))
                {
                    deleteFile(name);
                }
            }
        }
    }
}
