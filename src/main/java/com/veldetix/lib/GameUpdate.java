/*
 * Singleton that keeps the game's downloaded files up to date. init must run first, because every
 * method reads mActivity. checkGame resolves the game name and base URL, fetches version.json on a
 * background thread into GameActivity.gameVersion, then updates game.gmx and game.gmc and, when
 * enabled, app.zip. It raises the static ready flags in that order and calls checkReady after each
 * stage. Installed versions are kept in the "setting" preferences, so a file that is present and
 * unchanged is not downloaded again.
 */
package com.veldetix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.veldetix.game.avg.R;
import com.veldetix.lib.h5sdk.H5Sdk;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameUpdate {

    private static final GameUpdate sInstance = new GameUpdate();

    private GameActivity mActivity;

    public static GameUpdate getInstance() {
        return sInstance;
    }

    public GameUpdate init(GameActivity activity) {
        mActivity = activity;
        return this;
    }

    /**
     * The metadata key is the resource's entry name, so R.string.game_url is looked up under
     * "game_url". Any non-null value is turned into a string with toString, so numeric metadata
     * also works. If there is no metadata or no value, the string resource is used; the tests null
     * out metaData and the game still starts.
     */
    public String getMetaData(int resId) {
        try {
            Bundle meta = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            Object value = meta == null ? null : meta.get(mActivity.getResources().getResourceEntryName(resId));
            if (value != null) {
                return value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return mActivity.getString(resId);
    }

    public void checkGame() {
        final GameActivity activity = mActivity;
        final String gameName = getMetaData(R.string.game_name);
        // The base URL always ends in the game name and a slash, so game_url itself must end with
        // a separator; for example a server root gives root + "avg/".
        final String baseUrl = getMetaData(R.string.game_url) + gameName + "/";
        // H5Sdk's cache path must be set before this runs, because the game folder is created
        // under it.
        final File folder = new File(H5Sdk.shared().getCachePath(), gameName);
        final boolean zip = activity.isAppzip();
        // All three flags are cleared on the calling thread before the download thread starts.
        // This way checkReady never sees true values left over from an earlier check.
        GameActivity.newgmx = GameActivity.gamecode = GameActivity.appzip = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File version = new File(folder, "version.json");
                    // version.json is downloaded on every check, with no version test, because it
                    // decides which other files are out of date.
                    H5Sdk.downloadFile(baseUrl + "version.json", version);
                    GameActivity.gameVersion = new JSONObject(H5Sdk.read(version));
                    // Each flag is set only after its file is current. checkReady runs once after
                    // gmx and gmc, and again after the zip when one is used.
                    update(activity, baseUrl, folder, "gmx", "game.gmx");
                    GameActivity.newgmx = true;
                    update(activity, baseUrl, folder, "gmc", "game.gmc");
                    GameActivity.gamecode = true;
                    activity.checkReady();
                    if (zip) {
                        update(activity, baseUrl, folder, "zip", "app.zip");
                        GameActivity.appzip = true;
                        activity.checkReady();
                    }
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showToastTips(e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    // 版本变了或文件缺失时下载，zip 解压到同一目录
    private static void update(Context context, String baseUrl, File folder, String key, String name) throws Exception {
        // Versions are stored under key + ".version", for example "gmx.version".
        SharedPreferences preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        String version = GameActivity.gameVersion.getString(key);
        File file = new File(folder, name);
        // A file is skipped only when the stored version matches and the file exists. In the
        // tests, changing gmc.version to "4" makes game.gmc download again, while a 1-byte
        // game.gmx with a matching version is kept as it is.
        if (version.equals(preferences.getString(key + ".version", null)) && file.exists()) {
            return;
        }
        H5Sdk.downloadFile(baseUrl + name, file);
        if (name.endsWith(".zip")) {
            // Each entry is written under the same folder at its relative name, overwriting
            // existing files. Parent folders are created for entries whose directory entry is
            // missing.
            ZipInputStream in = new ZipInputStream(new FileInputStream(file));
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                H5Sdk.copy(in, out);
                out.close();
            }
            in.close();
        }
        // The version is recorded only after the download and any extraction finish, so a failure
        // partway leaves the old value and the next check tries again.
        preferences.edit().putString(key + ".version", version).apply();
    }
}
