/*
 * Downloads each item's URL into its destination file on AsyncTask's background thread. Progress
 * is reported per chunk through publishProgress and onProgressUpdate, and the final array through
 * onPostExecute, both to an optional listener on the UI thread. Items are updated in place with
 * their array index, progress fraction and completed flag, and the same array that was passed in
 * is handed back. A failure on one item is logged and skipped, so the remaining items are still
 * attempted. An existing destination file is deleted or kept according to the overwrite flag.
 */
package com.solvefen.lib.propeller;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// This class runs an asynchronous task for downloading
// files from the given source URL to destination file.
class PropellerSDKDownloader extends AsyncTask<PropellerSDKDownloader.PropellerSDKDownloaderItem, PropellerSDKDownloader.PropellerSDKDownloaderItem, PropellerSDKDownloader.PropellerSDKDownloaderItem[]> {
    /**
     * Bytes read per chunk. One buffer of this size is reused for every item in a run.
     */
    private static final int IO_STREAM_BUFFER_SIZE = 1024;

    /**
     * May be null, in which case both callbacks are skipped.
     */
    private PropellerSDKDownloaderListener mListener;
    private boolean mOverwrite;

    public PropellerSDKDownloader(boolean overwrite, PropellerSDKDownloaderListener listener) {
        mOverwrite = overwrite;
        mListener = listener;
    }

    /**
     * Each item goes through these steps in order: replace or keep an existing file, create its
     * parent directories, check they are writable, create the file, open the output stream, parse
     * the URL, connect, then copy the response body.
     */
    @Override
    protected PropellerSDKDownloaderItem[] doInBackground(PropellerSDKDownloaderItem... items) {
        if (items != null) {
            byte[] buffer = new byte[IO_STREAM_BUFFER_SIZE];
            // Starts at -1 so the first increment gives 0. It is incremented for skipped items
            // too, so mIndex always matches the item's position in the array.
            int index = -1;
            for (PropellerSDKDownloaderItem item : items) {
                ++index;
                String sourceUrlPath = item.mSourceUrlPath;
                File destinationFile = item.mDestinationFile;
                if (!TextUtils.isEmpty(sourceUrlPath) && destinationFile != null) {
                    if (destinationFile.exists() && destinationFile.isFile()) {
                        if (mOverwrite) {
                            if (!destinationFile.delete()) {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to remove existing file");
                                continue;
                            }
                        }
                        else {
                            // With overwrite off, an existing file is left alone and the item
                            // stays not completed, even though the file is present.
                            continue;
                        }
                    }
                    File destinationParent = destinationFile.getParentFile();
                    if (!destinationParent.exists()) {
                        if (!destinationParent.mkdirs()) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to create destination file parent directories");
                            continue;
                        }
                    }
                    if (!destinationParent.canWrite()) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Parent directory is not writeable");
                        continue;
                    }
                    try {
                        // The boolean result is ignored; false only means the file already exists.
                        destinationFile.createNewFile();
                    }
                    catch (IOException e) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                        continue;
                    }
                    FileOutputStream outputStream;
                    try {
                        outputStream = new FileOutputStream(destinationFile);
                    }
                    catch (FileNotFoundException e) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                        continue;
                    }
                    URL url;
                    try {
                        url = new URL(sourceUrlPath);
                    }
                    catch (MalformedURLException e) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                        // The output stream is already open at this point, so each early exit here
                        // must close it. The finally block below covers only failures after
                        // connecting.
                        closeOutputStream(outputStream);
                        continue;
                    }
                    HttpURLConnection urlConnection;
                    try {
                        urlConnection = (HttpURLConnection)url.openConnection();
                        urlConnection.connect();
                    }
                    catch (IOException e) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                        closeOutputStream(outputStream);
                        continue;
                    }
                    InputStream inputStream = null;
                    try {
                        inputStream = urlConnection.getInputStream();
                        // Returns -1 when the server does not send a length.
                        int totalBytes = urlConnection.getContentLength();
                        int totalBytesRead = 0;
                        int bytesRead = -1;
                        // The index is recorded only once reading begins, so items skipped earlier
                        // keep -1.
                        item.mIndex = index;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;
                            // With an unknown length, progress stays 0 for every chunk and jumps
                            // to 1 after the loop.
                            if (totalBytes == -1) {
                                item.mProgress = 0;
                            }
                            else {
                                // Example: 2048 of 4096 bytes read gives 0.5. The clamp below
                                // holds progress at 1 if the server sends more than it declared.
                                item.mProgress = (float)totalBytesRead / (float)totalBytes;
                                if (item.mProgress > 1) {
                                    item.mProgress = 1;
                                }
                            }
                            publishProgress(item);
                        }
                        // Guarantees a final progress event of 1. This covers an unknown length,
                        // an empty body (where the loop published nothing) and a body shorter than
                        // its declared length.
                        if (item.mProgress < 1) {
                            item.mProgress = 1;
                            publishProgress(item);
                        }
                        // Reached only when the whole stream was copied. On an IOException the
                        // partial file stays on disk and completed stays false.
                        item.mCompleted = true;
                    }
                    catch (IOException e) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                    }
                    finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            }
                            catch (IOException e) {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                            }
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            }
                            catch (IOException e) {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
                            }
                        }
                    }
                }
                else {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid downloader source or destination path");
                }
            }
        }
        // Returns the input array, including skipped items, or null if null was passed.
        return items;
    }

    private static void closeOutputStream(FileOutputStream outputStream) {
        try {
            outputStream.close();
        }
        catch (IOException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e);
        }
    }

    @Override
    protected void onPostExecute(PropellerSDKDownloaderItem[] items) {
        if (mListener != null) {
            mListener.onCompleted(items);
        }
    }

    @Override
    protected void onProgressUpdate(PropellerSDKDownloaderItem... items) {
        if (mListener != null) {
            // publishProgress is always called with a single item, so only the first element is
            // read.
            mListener.onProgress(items[0]);
        }
    }

    /**
     * An abstract class with empty defaults, so a listener overrides only the callback it needs.
     */
    public static abstract class PropellerSDKDownloaderListener {
        public void onCompleted(PropellerSDKDownloaderItem... items) {}
        public void onProgress(PropellerSDKDownloaderItem item) {}
    }

    /**
     * The background thread writes these fields and the listener callbacks read them.
     */
    public static class PropellerSDKDownloaderItem {
        private boolean mCompleted;
        private int mIndex;
        private float mProgress;
        private File mDestinationFile;
        private String mSourceUrlPath;

        public PropellerSDKDownloaderItem(String sourceUrlPath, File destinationFile) {
            mSourceUrlPath = sourceUrlPath;
            mDestinationFile = destinationFile;
            // Stays -1 until the item's response body starts being read.
            mIndex = -1;
            mProgress = 0;
            mCompleted = false;
        }

        public boolean completed() {
            return mCompleted;
        }

        public File destinationFile() {
            return mDestinationFile;
        }

        public int index() {
            return mIndex;
        }

        public float progress() {
            return mProgress;
        }

        public String sourceUrlPath() {
            return mSourceUrlPath;
        }
    }
}
