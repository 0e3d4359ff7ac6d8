/*
 * Fetches an APK over HTTP on a background thread and, on success, launches the package installer
 * for it. onPreExecute raises the static isDownloading flag. doInBackground streams the body into
 * a .part file and renames it to the final name. onPostExecute or onCancelled lowers the flag
 * again. A status other than 200, an I/O error or a failed rename yields null, and null skips the
 * installer.
 */
package com.zallemex.news.jiecaonews.subscribe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.zallemex.news.jiecaonews.util.CacheAccess.CacheUrlResolver;
import com.zallemex.news.jiecaonews.util.HashUtil;
import com.zallemex.news.jiecaonews.util.HttpUtil;
import com.zallemex.news.jiecaonews.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads an APK to the download dir as hash(url).apk, then opens the installer. Only one
 * download runs at a time, flagged by isDownloading.
 */
public class ApkDownloadTask extends AsyncTask<String, Void, File> {
    private static final String TAG = ApkDownloadTask.class.getSimpleName();

    public static boolean isDownloading;

    private final Context context;

    public ApkDownloadTask(Context context) {
        // Holding the application context means the task does not keep an activity alive, and the
        // installer can still start after the caller is gone.
        this.context = context.getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        isDownloading = true;
    }

    @Override
    protected File doInBackground(String... params) {
        // Only the first parameter is used. The file name depends solely on the URL, so repeat
        // downloads of one URL write the same target.
        String url = params[0];
        File target = new File(CacheUrlResolver.getDownloadDir(context), HashUtil.hash(url) + ".apk");
        // Written under another name first, so a partial file is never taken for a finished one.
        File temp = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = HttpUtil.openConnection(url);
            connection.connect();
            // Any status other than 200, including 206 or 304, returns null before anything is
            // written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            OutputStream out;
            // If the temp file cannot be opened, the stream and connection are closed here before
            // the exception reaches the outer catch.
            try {
                out = new FileOutputStream(temp);
            } catch (IOException e) {
                in.close();
                connection.disconnect();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // renameTo returns false rather than throwing, so a failed rename also gives null.
            return temp.renameTo(target) ? target : null;
        } catch (IOException e) {
            Logger.warn(TAG, "download failed: " + url);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        isDownloading = false;
        if (file != null) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A file URI with the APK MIME type makes ACTION_VIEW open the package installer.
            // NEW_TASK is required because the context is the application, not an activity.
            install.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
                    "application/vnd.android.package-archive");
            context.startActivity(install);
        }
    }

    @Override
    protected void onCancelled() {
        isDownloading = false;
    }
}
