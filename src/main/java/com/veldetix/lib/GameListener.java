/*
 * Carries out the channel actions the game page asks for: sharing text and images, payment,
 * joining a group, ads, picking pictures and encoding bitmaps. Methods report back through the
 * activity's callbacks, such as onShareResult and onPayResult, instead of returning values.
 * Picture requests come back as activity results with request codes 100 and 101. The only state is
 * the channel name fixed at construction.
 */
package com.veldetix.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.veldetix.stubs.Ads;
import com.veldetix.stubs.Billing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GameListener {

    private final String mChannel;

    public GameListener(String channel) {
        mChannel = channel;
    }

    public String channel() {
        return mChannel;
    }

    /**
     * The subject goes in its own extra, and the url is appended to the text after one space, so
     * text T and url U are sent as "T U".
     */
    public void Share(GameActivity activity, String title, String url, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text + " " + url);
        share(activity, intent);
    }

    public void picShare(GameActivity activity, String b64) {
        try {
            // The path is fixed, so each image share overwrites the previous file. A FileProvider
            // must be registered under the package name plus ".fileprovider" for getUriForFile to
            // succeed.
            File file = new File(activity.getCacheDir(), "share/share.png");
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            // Malformed Base64 throws IllegalArgumentException, which the IOException catch below
            // does not cover, so it reaches the caller.
            out.write(Base64.decode(b64, Base64.DEFAULT));
            out.close();
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            // The read grant lets the app the user picks open the content URI. Without it, that
            // app could not read the private cache file.
            share(activity, new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (IOException e) {
            activity.onShareResult(false);
        }
    }

    /**
     * Success is reported as soon as the chooser starts, so true means only that some app could
     * take the intent, not that anything was shared. Failure is reported only when no activity
     * handles it.
     */
    private static void share(GameActivity activity, Intent intent) {
        try {
            activity.startActivity(Intent.createChooser(intent, null));
            activity.onShareResult(true);
        } catch (ActivityNotFoundException e) {
            activity.onShareResult(false);
        }
    }

    public void Pay(GameActivity activity, String orderId, String uid) {
        // Billing.pay runs synchronously, and its result goes straight to the activity with the
        // order and user ids.
        activity.onPayResult(orderId, uid, Billing.pay(orderId));
    }

    public void JoinQQGroup(Activity activity, String key) {
        // Uri.encode escapes the inner page address, so its own query survives as the single url
        // parameter of the outer link. The key is appended last, which is why the tests check that
        // url ends with "&k=" plus the key.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url="
                + Uri.encode("http://qm.qq.com/cgi-bin/qm/qr?from=app&p=android&k=" + key)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When nothing handles the link, a short toast is shown instead of letting the
            // exception escape.
            Toast.makeText(activity, "未安装手机QQ或版本不支持", Toast.LENGTH_SHORT).show();
        }
    }

    public void showInsertAd(Activity activity, String codeId) {
        // All three ad methods differ only in the type string given to Ads.show: "insert",
        // "banner" or "rewarded".
        Ads.show(activity, "insert", codeId);
    }

    public void showBannerAd(Activity activity, String codeId) {
        Ads.show(activity, "banner", codeId);
    }

    public void showRewardedAd(Activity activity, String codeId) {
        Ads.show(activity, "rewarded", codeId);
    }

    public static void GetAlbumPicture(Activity activity) {
        // Request code 100 marks an album pick and 101 a camera shot. The activity's result
        // handling tells the two apart by these codes.
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 100);
    }

    public static void GetCameraPicture(Activity activity) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 101);
    }

    public static String BitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality of 100 does not matter for lossless PNG. NO_WRAP keeps the Base64 on one
        // line, so it can sit inside a script string.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
