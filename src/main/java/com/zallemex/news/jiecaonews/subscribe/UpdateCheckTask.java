/*
 * Checks a version endpoint in the background and then, on the main thread, tells the user whether
 * a newer build exists. checkVersion fetches a JSON array and fills latestVersion and forceFlag,
 * which showUpdateDialog then reads; nothing else passes between the two steps. A differing
 * version opens a non-cancelable dialog: its accept button starts ApkDownloadTask, and its decline
 * button may end the process. The silent flag suppresses the up-to-date toast and the dialog for
 * forced updates.
 */
package com.zallemex.news.jiecaonews.subscribe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.skin.manager.SettingsManager;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.HttpUtil;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheckTask extends TimeoutTask {
    private static final String TAG = "UpdateInfoTask";
    private String currentVersion;
    private String latestVersion;
    /**
     * -1 means no isForce value was read. It matches none of the UpdateType values, so declining
     * never exits.
     */
    private int forceFlag = -1;
    private boolean silent;

    /**
     * Values of the "isForce" flag returned by the version check
     */
    private interface UpdateType {
        int NORMAL_UPDATE = 0;
        int EXIT_ON_DECLINE = 1;
        int FORCE_UPDATE = 2;
    }

    private Activity activity = null;

    @Override
    protected Object doInBackground(Object[] params) {
        return checkVersion((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showUpdateDialog((Void) result);
    }

    public UpdateCheckTask(Activity activity, boolean silent) {
        // The current version is read once here, from the activity. It is sent in the query and
        // compared against the reply.
        currentVersion = KeyboardUtils.getVersionName(activity);
        this.activity = activity;
        this.silent = silent;
    }

    protected Void checkVersion(String... params) {
        try {
            // oldVer= is appended directly, so the configured URL must already end where another
            // query parameter can follow.
            String versionInfoUrl = AppConfig.versionCheckUrl + "oldVer="
                    + currentVersion;
            String versionInfo = fetchText(versionInfoUrl);
            if (versionInfo != null) {
                Log.i("rty", "verInfo   " + versionInfo);
                JSONArray versionInfoArray = new JSONArray(versionInfo);
                // Only the first element is used. An empty array, or a stateCode of "1", leaves
                // latestVersion null, so no dialog or toast follows.
                if (versionInfoArray.length() > 0) {
                    JSONObject versionInfoJson = versionInfoArray
                            .getJSONObject(0);
                    String stateCode = versionInfoJson.getString("stateCode");
                    if (stateCode != null && !stateCode.equals("1")) {
                        latestVersion = versionInfoJson.getString("version");
                        // isForce arrives as a string; for example, "2" becomes FORCE_UPDATE.
                        forceFlag = Integer.valueOf(versionInfoJson
                                .getString("isForce"));

                    }
                }

            }
        } catch (IOException e) {
            Log.e(TAG, "" + e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    private String fetchText(String url) throws IOException {
        String versionInfo = null;
        HttpURLConnection connection = HttpUtil.openConnection(url);
        connection.connect();

        int responseCode = connection.getResponseCode();
        Log.i(TAG, "code:" + responseCode);
        // Non-2xx responses give null. A 2xx response with an empty or partly unreadable body
        // gives whatever text was read, which may then fail to parse and land in the caught
        // JSONException.
        if (responseCode >= 200 && responseCode < 300) {
            InputStream inputStream = connection.getInputStream();
            StringBuilder responseBuilder = new StringBuilder();
            if (inputStream != null) {
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream, "UTF-8"), 8192);
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Each line is re-terminated with a newline, which the JSON parser skips
                        // as whitespace.
                        responseBuilder.append(line + "\n");
                    }
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, "getversionInfo error!" + e.getMessage());
                    e.printStackTrace();
                }
            }
            versionInfo = responseBuilder.toString();
        }
        return versionInfo;

    }

    protected void showUpdateDialog(Void result) {
        // Any string difference between the two versions counts as an update; they are not
        // compared by order. So a server reporting an older version still prompts.
        if (activity != null && latestVersion != null && !latestVersion.equals("") && currentVersion != null 
                && !currentVersion.equals("")) {

            // 更新版本一致的时候时候提示已是最新版本
            if (latestVersion.equals(currentVersion)) {
                if (!silent) {
                    ToastUtils.showTip(activity, R.string.already_latest_version);
                }
            } else {
                // A silent check never shows a forced update. A non-silent check shows it with the
                // same two buttons as a normal update.
                if (silent && UpdateType.FORCE_UPDATE == forceFlag) {
                    return;
                }
                AlertDialog dialog = null;
                // dialog的风格定义
                if (SettingsManager.getInstance()
                        .isNightMode()) {
                    dialog = new AlertDialog.Builder(activity, 4).create();
                } else {
                    dialog = new AlertDialog.Builder(activity, 5).create();
                }
                String content = "当前版本" + currentVersion + " ,发现新版本："
                        + latestVersion;
                content += ",是否更新？";
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "更新",
                        new DialogInterface.OnClickListener() {
    
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsEvents.logEvent(activity,
                                        "CLICK_UPDATE_VERSION"); // 点击更新的统计
                                com.zallemex.news.jiecaonews.util.Logger.debug(TAG, "dialog do update");
                                // Passing null makes downloadApk use the default package URL under
                                // the news host.
                                downloadApk(null);
                                dialog.dismiss();
                                com.zallemex.news.jiecaonews.util.Logger.debug(TAG, "dialog do update end");
                            }
                        });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "暂不更新",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Log.i(TAG, "not uodate");
    
                                // Only EXIT_ON_DECLINE ends the process; declining a NORMAL_UPDATE
                                // or FORCE_UPDATE just closes the dialog.
                                if (UpdateType.EXIT_ON_DECLINE == forceFlag) {
                                    android.os.Process.killProcess(android.os.Process
                                            .myPid());
                                }
                            }
    
                        });
                dialog.setMessage(content);
                // Not cancelable, so the back key and outside taps cannot dismiss it; the user
                // must choose one of the two buttons.
                dialog.setCancelable(false);
                dialog.show();
                // Reached only on the path that shows the dialog.
                super.onPostExecute(result);
            }
        }
    }

    private void downloadApk(String url) {
        ApkDownloadTask downloadTask = new ApkDownloadTask(activity);
        if (TextUtils.isEmpty(url)) {
            url = AppConfig.newsHostUrl + "apk/jiecaonews.apk";
        }
        // Same executor choice as executeCompat: the parallel thread pool on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            downloadTask.execute(url);
        }
    }
}
