package com.meizu.update.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.meizu.update.UpdateInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Stand-in for the update service, outside code not available here. In place of its server it
 * reads the latest release from a data file ({@code -Dupdate.data}, default
 * {@code stubs/update/latest.json}: {@code versionName}, {@code description}) and compares it
 * with the app's version name: 0 with {@code mExistsUpdate} when the file's is newer, 1 when it
 * is not, 2 when the file cannot be read.
 */
public final class MzUpdatePlatform {
    private MzUpdatePlatform() {
    }

    public static void checkUpdateManual(final Context context, final CheckListener listener) {
        new AsyncTask<Void, Void, UpdateInfo>() {
            @Override
            protected UpdateInfo doInBackground(Void... params) {
                try {
                    String path = System.getProperty("update.data", "stubs/update/latest.json");
                    JSONObject latest = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
                    String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    UpdateInfo info = new UpdateInfo();
                    info.mVersionName = latest.getString("versionName");
                    info.mVersionDesc = latest.optString("description");
                    info.mExistsUpdate = compare(info.mVersionName, current) > 0;
                    return info;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UpdateInfo info) {
                listener.onCheckEnd(info == null ? 2 : info.mExistsUpdate ? 0 : 1, info);
            }
        }.execute();
    }

    /** Shows the newer version and its notes. */
    public static void displayUpdateInfoManual(Activity activity, UpdateInfo info) {
        new AlertDialog.Builder(activity)
                .setTitle("New version " + info.mVersionName)
                .setMessage(info.mVersionDesc)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Compares dotted version names number by number. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
