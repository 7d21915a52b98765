/*
 * Robolectric tests that drive MainActivity end to end against a local HTTP server serving
 * stubs/data. Helpers start the activity and wait for the game WebView to appear as root's first
 * child. They feed gmcall commands straight into its WebViewClient and read back the last
 * evaluated script, toasts, dialogs and started intents. Because downloads run on background
 * threads, waitFor polls conditions while draining the main looper. Each test destroys its
 * activity and resets Billing's paid flag.
 */
package com.veldetix.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.veldetix.game.avg.MainActivity;
import com.veldetix.game.avg.R;
import com.veldetix.lib.activity.Live2dActivity;
import com.veldetix.lib.activity.NormalLive2dActivity;
import com.veldetix.lib.bean.BgBean;
import com.veldetix.lib.bean.Live2dBean;
import com.veldetix.lib.bean.MotionBean;
import com.veldetix.lib.h5sdk.H5Sdk;
import com.veldetix.lib.notch.NotchTools;
import com.veldetix.stubs.Billing;
import com.veldetix.stubs.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * The port must match the one passed to GameServer.start.
     */
    static final String URL = "http://127.0.0.1:8765/";
    /**
     * This real image is shared as a picture and also returned as the album pick.
     */
    static final File PNG = new File("stubs/data/avgq/Live2d/bg/bg1.png");
    static HttpServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server is shared by every test. serverDownLeavesTheCacheButStopsTheStart stops it
        // and then starts it again.
        server = GameServer.start(new File("stubs/data"), 8765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void close() {
        // start calls this too, so each new start first destroys the previous activity. The paid
        // flag is reset so a paid state cannot leak into the next test.
        if (controller != null) controller.destroy();
        Billing.setPaid(false);
    }

    void start() {
        close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    WebView startGame() throws Exception {
        start();
        // The page appears only after the update check and login finish, which happen
        // asynchronously.
        waitFor(() -> page() != null);
        return page();
    }

    WebView page() {
        View first = ((ViewGroup) activity.findViewById(R.id.root)).getChildAt(0);
        return first instanceof WebView ? (WebView) first : null;
    }

    void gmcall(String command) {
        // Skips the page's own script and calls the client directly. idle then runs any evalJs or
        // UI work it posted.
        shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), "gmcall://" + command);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, 20 ms apart (about 10 s), draining the main looper each time. The
        // final assert fails the test if the condition never holds.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    String lastScript() {
        return shadowOf(page()).getLastEvaluatedJavascript();
    }

    static File cache(String path) {
        return new File(H5Sdk.shared().getCachePath(), path);
    }

    static CharSequence answer(int button) {
        // Clicks a button on the newest dialog and returns that dialog's message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return shadowOf(dialog).getMessage();
    }

    SharedPreferences setting() {
        return activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startFetchesOnlyWhatChangedAndLoadsTheGame() throws Exception {
        WebView page = startGame();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(cache("avg/app.html").exists());
        // Joins the stored gmx and gmc versions, which come from the served version.json.
        assertEquals("35", setting().getString("gmx.version", "") + setting().getString("gmc.version", ""));
        assertEquals(activity.getString(R.string.check_version_end), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(page).getLastLoadedUrl().matches(URL + "avg/app.html\\?nickname=guest\\w+&openid=\\w+&d=\\d+"));
        assertEquals("http://share.example/avg_share/?c=7&inviteCode=a_b", GameActivity.getShareUrl("a|b", "7"));
        GameActivity.gameVersion.put("_ravg", 1);
        assertTrue(GameActivity.getShareUrl("a", "7").contains("/share.html?"));
        // One-byte files stand in for stale content. Only gmc's stored version then differs from
        // the server, so on restart gmc is downloaded again (6 bytes) and gmx keeps its 1 byte.
        Files.write(cache("avg/game.gmx").toPath(), new byte[1]);
        Files.write(cache("avg/game.gmc").toPath(), new byte[1]);
        setting().edit().putString("gmc.version", "4").commit();
        startGame();
        assertEquals("1 6", cache("avg/game.gmx").length() + " " + cache("avg/game.gmc").length());
        // clean must remove both version keys and the whole cache folder.
        gmcall("clean");
        assertFalse(setting().contains("gmx.version") || setting().contains("gmc.version") || cache("").exists());
        // With metaData null, getMetaData falls back to the string resources, and the game must
        // still start.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        startGame();
    }

    @Test
    public void noNetworkShowsADialogThatCloses() {
        // The shadow service is set through a throwaway activity but also affects MainActivity. A
        // null network makes getNetWorkState return -1.
        shadowOf((ConnectivityManager) Robolectric.setupActivity(Activity.class)
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        // Pressing the positive button on the no-network dialog closes the activity.
        assertEquals(activity.getString(R.string.net_exp), answer(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void windowBackAndLifecycle() throws Exception {
        WebView page = startGame();
        activity.onWindowFocusChanged(true);
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(NotchTools.getFullScreenTools().getNotchHeight(activity.getWindow()),
                ((ViewGroup.MarginLayoutParams) page.getLayoutParams()).topMargin);
        // Pause and resume must reach the WebView through H5Sdk.
        controller.pause().resume();
        assertTrue(shadowOf(page).wasOnPauseCalled() && shadowOf(page).wasOnResumeCalled());
        AlertDialog wait = activity.waitDialog(activity, "wait");
        wait.show();
        activity.closeWaiting();
        assertFalse(wait.isShowing());
        activity.onBackPressed();
        // The negative answer keeps the game; the positive one below removes the page and
        // finishes.
        assertEquals(activity.getString(R.string.exit_game), answer(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(H5Sdk.shared().isShow() && !activity.isFinishing());
        activity.onBackPressed();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!H5Sdk.shared().isShow() && activity.isFinishing());
    }

    @Test
    public void serverDownLeavesTheCacheButStopsTheStart() throws Exception {
        WebView page = startGame();
        WebViewClient client = shadowOf(page).getWebViewClient();
        String bg = URL + "avgq/Live2d/bg/bg1.png?v=2";
        // This first request, made while the server is up, downloads the image into the cache.
        assertNotNull(client.shouldInterceptRequest(page, bg));
        server.stop(0);
        try {
            // With the server stopped, the same URL, query included, is served from the cached
            // file.
            assertEquals(99, client.shouldInterceptRequest(page, bg).getData().available());
            assertNull(client.shouldInterceptRequest(page, URL + "avg_server/login"));
            // With caching off, no URL maps to a file, so even the cached image is not
            // intercepted.
            H5Sdk.shared().setCacheEnabled(false);
            assertNull(client.shouldInterceptRequest(page, bg));
            start();
            // With the server down, version.json fails, a toast shows the exception, and no page
            // is created.
            waitFor(() -> ShadowToast.getTextOfLatestToast().contains("ConnectException"));
            assertNull(page());
        } finally {
            // The server is restored for the later tests.
            startServer();
        }
    }

    @Test
    public void pageCommandsReachTheActivity() throws Exception {
        WebView page = startGame();
        // Finishing the page load removes the loader view.
        shadowOf(page).getWebViewClient().onPageFinished(page, URL);
        assertNull(activity.findViewById(R.id.load));
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("AVGServName", "s1").commit();
        gmcall("dyjs");
        // dyjs copies the stored server name into the page's localStorage.
        assertEquals("window.localStorage.setItem(\"AVGServName\", \"s1\" );", lastScript());
        // Advancing the clock 5 s runs a delayed script that sets the device info.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(lastScript().startsWith("window.adapt.deviceInfo = {\"model\":"));
        gmcall("getHuDongPicType");
        assertTrue(lastScript().endsWith("call(game, null, null, \"1\");"));
        gmcall("switch");
        // switch destroys the old WebView and loads a new one at the app page.
        assertTrue(shadowOf(page).wasDestroyCalled() && shadowOf(page()).getLastLoadedUrl().startsWith(URL + "avg/app.html?"));
    }

    @Test
    public void channelCommandsAnswerThePage() throws Exception {
        startGame();
        // The args are percent-encoded, so "a%26b" arrives as "a&b" even though '&' separates
        // arguments.
        gmcall("share?t&a%26b&http%3A%2F%2Fx%2F");
        assertEquals("a&b http://x/", started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(lastScript().startsWith("window._apk_share_suc"));
        byte[] png = Files.readAllBytes(PNG.toPath());
        gmcall("picshare?" + Base64.encodeToString(png, Base64.NO_WRAP));
        Uri uri = started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The bytes read back through the FileProvider URI must equal the original PNG.
        assertArrayEquals(png, activity.getContentResolver().openInputStream(uri).readAllBytes());
        gmcall("JoinQQGroup?k1");
        assertTrue(started().getData().getQueryParameter("url").endsWith("&k=k1"));
        // '&' splits the args, yet the full query is expected back in the opened intent.
        gmcall("webview?http://x/?a=1&b=2");
        assertEquals("http://x/?a=1&b=2", started().getDataString());
        for (String type : new String[]{"insert", "banner", "rewarded"}) {
            // The stub ad shows a dialog titled "Ad:" with the type and code.
            gmcall("showAd?" + type + "&c1");
            ShadowAlertDialog ad = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Ad: " + type + " c1", ad.getTitle() + " " + ad.getMessage());
        }
        gmcall("pay?o1&u1");
        // Without payment, the page gets ChargeFailCallback with the order and user ids.
        assertTrue(lastScript().contains("ChargeFailCallback\"].call(game, null, null, \"o1\",\"u1\");"));
        Billing.setPaid(true);
        gmcall("pay?o2&u2");
        assertTrue(lastScript().matches(".*OrderIdCallback.*\"o2\",\"u2\".*SendMsgRecharge.*2000\\);"));
        gmcall("pic?0");
        IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, album.requestCode);
        // An album result with a file URI answers true with the image as Base64.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(PNG)));
        assertTrue(lastScript().matches("window.getLocalPictureCallback\\(true,\"[A-Za-z0-9+/]+=*\"\\)"));
        gmcall("pic?1");
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE101", camera.intent.getAction() + camera.requestCode);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // A cancelled camera answers false with an empty string.
        assertEquals("window.getLocalPictureCallback(false,\"\")", lastScript());
    }

    List<BgBean> bgs() {
        // Reads the private list by reflection, so the test sees the same objects that
        // Live2dActivity's result replaces.
        return getField(activity, "mBgList");
    }

    Live2dBean model() throws Exception {
        List<Live2dBean> models = getField(activity, "mLive2dList");
        // Waits for saveLive2DRes's background thread to set the model path.
        waitFor(() -> models.get(0).getModelJsonPath() != null);
        return models.get(0);
    }

    // suit 7, background 2 and motion 2 become the player's
    void sendLive2d(boolean modelsFirst) throws Exception {
        // %22 is an encoded quote. Background 1 is free with image bg1, and background 2 is locked
        // with code 5.
        gmcall("setActionBgData?[{%22id%22:1,%22static_Image%22:%22bg1%22},{%22id%22:2,%22unlock_type%22:5}]");
        String models = "setActionBaseData?[{%22suit_id%22:7,%22model%22:%22girl/girl.model3.json%22,%22action%22:%221,2,3%22}]";
        String motions = "setActionListData?[{%22name%22:%22idle%22},{%22id%22:2,%22unlock_way%22:3},{%22id%22:3,%22unlock_way%22:4}]";
        // The order is swapped between calls to show that the outcome does not depend on whether
        // models or motions arrive first.
        gmcall(modelsFirst ? models : motions);
        gmcall(modelsFirst ? motions : models);
        gmcall("setActionBaseSuitList?[7]");
        gmcall("Live2dActionList?{\"result\":true,\"num\":3,\"actionlist\":[2],\"live2dBackground\":[2]}");
        model();
    }

    @Test
    public void live2dDataIsCachedUnlockedAndShown() throws Exception {
        startGame();
        // With an empty background list, live2d shows only the maintenance toast.
        gmcall("setActionBgData?[]");
        gmcall("live2d");
        assertEquals("动态壁纸功能正在维护", ShadowToast.getTextOfLatestToast());
        sendLive2d(false);
        waitFor(() -> bgs().get(0).getPath() != null);
        assertTrue(new File(bgs().get(0).getPath()).exists() && bgs().get(0).isSelected());
        assertEquals(-1, bgs().get(1).getUnlock_type());
        assertEquals(cache("live2d/girl/girl.model3.json").getPath(), model().getModelJsonPath());
        assertTrue(cache("live2d/girl/girl.2048/texture_00.png").exists() && cache("live2d/girl/motions/idle.motion3.json").exists());
        List<MotionBean> motions = model().getMotionList();
        // idle was free and becomes owned through setActionUnlock. Motion 2 is owned through the
        // action list, and motion 3 stays locked at 4.
        assertEquals("-1 -1 4", motions.get(0).getUnlock_way() + " " + motions.get(1).getUnlock_way() + " " + motions.get(2).getUnlock_way());
        assertTrue(model().isUnLock() && (boolean) getField(model(), "love") && (int) getField(model(), "loveNum") == 3);
        sendLive2d(true);
        gmcall("live2d");
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Builds the picker from the exact intent MainActivity started.
        Activity screen = Robolectric.buildActivity(Live2dActivity.class, request.intent).setup().get();
        ViewGroup row = screen.findViewById(R.id.motions);
        row.getChildAt(0).performClick();
        // The stub view reports the loaded moc and the last motion in its content description.
        assertEquals("girl.moc3 idle", screen.findViewById(R.id.model).getContentDescription());
        row.getChildAt(2).performClick();
        assertEquals("尚未解锁", ShadowToast.getTextOfLatestToast());
        ((ViewGroup) screen.findViewById(R.id.bgs)).getChildAt(1).performClick();
        // Clicking the second background, now owned, selected it and deselected the first before
        // finish.
        screen.finish();
        Intent result = shadowOf(screen).getResultIntent();
        List<BgBean> chosen = (List<BgBean>) result.getSerializableExtra("bg");
        assertTrue(!chosen.get(0).isSelected() && chosen.get(1).isSelected());
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), result);
        // The returned list replaces the activity's own list.
        assertSame(chosen, bgs());
        // live2dDialog with suit id 7 opens the single-model viewer, which closes on a tap.
        gmcall("live2dDialog?7");
        screen = Robolectric.buildActivity(NormalLive2dActivity.class, started()).setup().get();
        View model = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("girl.moc3", model.getContentDescription());
        model.performClick();
        assertTrue(screen.isFinishing());
    }
}
