/*
 * Base activity for a full-screen hybrid game that runs inside the shared H5Sdk web layer.
 * onCreate checks the network and may ask for permissions, then calls initSdk and checkRes.
 * checkRes configures the H5Sdk cache, starts the GameUpdate check and registers a listener that
 * routes string commands from the page to subclass hooks, mListener or local features. checkReady
 * starts the abstract login once three static flags are set, and onAuthSuccess then loads
 * app.html. Picture, share and pay results go back to the page as evalJs calls, and live2d data
 * sent by several commands is merged into lists once the pieces it depends on are present.
 */
package com.veldetix.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldetix.game.avg.R;
import com.veldetix.lib.activity.Live2dActivity;
import com.veldetix.lib.activity.NormalLive2dActivity;
import com.veldetix.lib.bean.BgBean;
import com.veldetix.lib.bean.Live2dBean;
import com.veldetix.lib.bean.MotionBean;
import com.veldetix.lib.h5sdk.H5Sdk;
import com.veldetix.lib.h5sdk.H5SdkListener;
import com.veldetix.lib.notch.NotchTools;
import com.veldetix.lib.util.SharedPreferencesUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply login and user switching, and are expected to assign mListener, which
 * many command branches and checkReady dereference without a null check.
 */
public abstract class GameActivity extends NotchBaseActivity {

    /**
     * When true and the device runs API 23 or later, onCreate goes through
     * checkAndRequestPermission instead of initialising directly.
     */
    protected static boolean needPermission = true;
    /**
     * Set to the most recently created instance in onCreate, so the static getShareUrl can reach
     * its listener.
     */
    protected static GameActivity activity;

    /**
     * Single wait dialog owned by waitDialog and closeWaiting; creating a new one first dismisses
     * the old one.
     */
    ProgressDialog mDialog;
    /**
     * Pending auth-timeout dialog; showAuthTimeOut compares its identity to decide whether a
     * delayed show still applies.
     */
    AlertDialog mAuthDialog;
    /**
     * Loading overlay removed from its parent when the page reports pageFinished.
     */
    protected View mLoadView;
    public static String LOG_TAG = "avgLog";
    protected GameListener mListener = null;
    /**
     * Read by getShareUrl: a key "_r" plus the channel name switches share links to review mode.
     */
    protected static JSONObject gameVersion;
    protected static JSONObject gameMd5;
    /**
     * checkReady waits for newgmx, gamecode and appzip to all be true before starting login.
     */
    protected static boolean newgmx = false;
    protected static boolean gamecode = false;
    protected static boolean appzip = false;
    /**
     * goodlist, shared, uSwitch and sList are pushed to the page as window globals by the dyjs
     * command.
     */
    protected static boolean goodlist = false;
    protected static boolean shared = true;
    protected static boolean picshared = false;
    /**
     * Returned verbatim, as a quoted JS string, from window.getServerList in the page.
     */
    protected static String sList="";
    protected static boolean sJoinQQGroup=true;

    /**
     * Injected as window.__uswitch during dyjs.
     */
    protected static boolean uSwitch = true;

    /**
     * 获取设备信息
     */
    public String getDeviceInfo() {
        return "";
    }

    public void initX5Environment() {

    }

    public void showGifLoad() {

    }


    public void hideGifLoad() {

    }

    /**
     * When the appzip meta-data is not "true", the appzip flag is forced to true so no zip step is
     * awaited; otherwise whatever value was already set is kept. Login runs on the UI thread and
     * only after all three flags hold, with a toast for every channel but one.
     */
    protected void checkReady() {
        appzip = isAppzip() ? appzip : true;
        if (newgmx && gamecode && appzip) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mListener.channel().equals("baidu")) {
                        showToastTips(getResources().getString(R.string.check_version_end));
                    }
                    onAutoLoginAndLogin();
                }
            });
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        showGifLoad();
    }

    public void showToastTips(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public abstract void onAutoLoginAndLogin();

    public void onUserInfo(String nickname, String id) {

    }

    public abstract void onSwitchUser();


    /**
     * Returning true tells onBackPressed the subclass handled exit, so the confirm dialog is
     * skipped.
     */
    public boolean onExitGame() {
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity = this;
        if (!checkNetWorkState()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needPermission) {
            checkAndRequestPermission();
        } else {
            initSdk();
            checkRes();
        }
        Log.i("id", getDeviceInfo());
    }

    /**
     * Hook for subclasses; always called just before checkRes, on both the direct path and the
     * permission path.
     */
    protected void initSdk() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus)
            NotchTools.getFullScreenTools().fullScreenDontUseStatusForOnWindowFocusChanged(this);
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * The three live2d lists and mActionjsonObject arrive through separate page commands in any
     * order. Each handler checks which other pieces exist before building motion lists or applying
     * unlock data.
     */
    private ArrayList<Live2dBean> mLive2dList;
    private ArrayList<MotionBean> mMotionList;
    private ArrayList<BgBean> mBgList;
    private JSONObject mActionjsonObject;

    /**
     * The cache directory prefers external cache storage and falls back to internal cache storage
     * when it is unavailable. The listener must be registered before the page can send commands.
     */
    protected void checkRes() {
        Log.i("qwlsLog", "checkRes");
        H5Sdk.shared().setCacheEnabled(true);
        if (getExternalCacheDir() != null) {
            H5Sdk.shared().setCachePath(getExternalCacheDir().getPath());
        } else {
            H5Sdk.shared().setCachePath(getCacheDir().getPath());
        }
        // 检测本地文件更新
        GameUpdate.getInstance().init(this).checkGame();

        H5Sdk.shared().init(this);
        H5Sdk.shared().setBackgroundColor(Color.WHITE);
        H5Sdk.shared().addListener(new H5SdkListener() {
            // Commands are matched by exact string. Most branches index args directly, so a
            // command sent with too few args throws instead of being ignored.
            @Override
            public void onHandler(String command, String[] args) {
                Log.i("js", command + "..." + Arrays.toString(args));
                // Compared as the string "0": an args[0] of "0" opens the album and any other
                // value opens the camera.
                final int ALBUM_PIC = 0;// 相册图片 1摄像头
                if (command.equals("share")) {
                    // Fewer than three args are ignored. Args are URL-decoded and passed in the
                    // order 0, 2, 1: ["a%20b","c","d"] becomes Share(this, "a b", "d", "c").
                    if (args.length >= 3) {
                        try {
                            mListener.Share(GameActivity.this, URLDecoder.decode(args[0], "UTF-8"),
                                    URLDecoder.decode(args[2], "UTF-8"),
                                    URLDecoder.decode(args[1], "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (command.equals("picshare")) {
                    mListener.picShare(GameActivity.this,args[0]);
                } else if (command.equals("switch")) {//切换用户
                    // The web layer is dismissed before the subclass switches user, so the game
                    // page is closed during the switch.
                    H5Sdk.shared().dismis();
                    onSwitchUser();
                } else if (command.equals("pay")) {
                    mListener.Pay(GameActivity.this, args[0], args[1]);
                } else if (command.equals("pic")) {
                    if (args[0].equals(ALBUM_PIC + "")) {
                        GameListener.GetAlbumPicture(GameActivity.this);
                    } else {
                        GameListener.GetCameraPicture(GameActivity.this);
                    }
                } else if (command.equals("pageFinished")) {
                    if (mLoadView != null && mLoadView.getParent() != null) {
                        ((ViewGroup) mLoadView.getParent()).removeView(mLoadView);
                    }
                    mLoadView = null;
                } else if (command.equals("dyjs")) {
                    // With uSwitch true, goodlist false, shared true and sList "", the script is
                    // window.__uswitch=true;window.__goodlist=false;window.__shared=true;window.getServerList=function(){return
                    // ""}.
                    String js = String.format("window.__uswitch=%s;window.__goodlist=%s;window.__shared=%s;window.getServerList=function(){return %s}", uSwitch, goodlist, shared, JSONObject.quote(sList));
                    H5Sdk.shared().evalJs(js);
                    if (sJoinQQGroup) {
                        H5Sdk.shared().evalJs("window.adapt.isCanJoinQQGroup = true;" +
                                "window.adapt.JoinQQGroup = function(idkey){ location.href = 'gmcall://JoinQQGroup?' + (idkey||''); };");
                    }
                    if (picshared)
                        H5Sdk.shared().evalJs("window.isSharePic = function(){return true;}");
                    H5Sdk.shared().evalJs("window.noNotch = true;");
                    H5Sdk.shared().evalJs(String.format("window.adapt.app_channel = \"%s\";", mListener.channel()));
                    //在5s之后 调用
                    Handler.Callback callback = new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            String deviceInfo = getDeviceInfo();
                            Log.i("getDeviceInfo", deviceInfo);
                            // deviceInfo is concatenated unquoted, so getDeviceInfo overrides must
                            // return a valid JS expression such as an object literal.
                            H5Sdk.shared().evalJs("window.adapt.deviceInfo = " + deviceInfo + ";");
                            return false;
                        }
                    };
                    // The Handler binds to the looper of the thread running onHandler. Device info
                    // is pushed 5000 ms after dyjs instead of immediately.
                    new Handler(callback).sendEmptyMessageDelayed(0, 5000);
                    // A server name saved in this activity's private preferences is restored into
                    // the page's localStorage, quoted so special characters stay inside the JS
                    // string.
                    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                    String servName = preferences.getString("AVGServName", "");
                    Log.i("tao", "AVGServName: " + servName);
                    if (!TextUtils.isEmpty(servName)) {
                        String jscmd = String.format("window.localStorage.setItem(\"AVGServName\", %s );", JSONObject.quote(servName));
                        Log.i("tao", "AVGServName cmd= " + jscmd);
                        H5Sdk.shared().evalJs(jscmd);
                    }
                } else if (command.equals("user")) {
                    onUserInfo(args[0], args[1]);
                } else if (command.equals("JoinQQGroup")) {
                    mListener.JoinQQGroup(GameActivity.this, args[0]);
                } else if (command.equals("clean")) {
                    // Clears the stored gmx and gmc version keys and deletes the whole H5Sdk cache
                    // directory, then asks the user to reopen the game.
                    SharedPreferences preferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
                    preferences.edit().remove("gmx.version").remove("gmc.version").apply();
                    String cachePath = H5Sdk.shared().getCachePath();
                    H5Sdk.RecursionDeleteFile(new File(cachePath));
                    showToastTips("清除缓存成功，请重新打开游戏！");
                } else if (command.equals("goodlist")) {
                    onGoodList(args[0]);
                } else if (command.equals("webview")) {
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Args are joined back with "&", so ["page?a=1","b=2"] becomes the URI
                    // page?a=1&b=2. Clearing component and selector leaves the choice to any
                    // browsable activity.
                    intent.setData(Uri.parse(TextUtils.join("&", args)));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } else if (command.equals("showAd")) {
                    String type = args[0];
                    String codeId = args[1];
                    // Types other than insert, banner and rewarded are silently ignored.
                    switch (type) {
                        case "insert": mListener.showInsertAd(GameActivity.this, codeId); break;
                        case "banner": mListener.showBannerAd(GameActivity.this, codeId); break;
                        case "rewarded": mListener.showRewardedAd(GameActivity.this, codeId); break;
                    }
                } else if (command.equals("live2d")) {
                    // Both the model list and the background list must be non-empty. They travel
                    // as Serializable extras, and request code 104 brings the edited lists back in
                    // onActivityResult.
                    if (mLive2dList == null || mLive2dList.size() == 0 || (mBgList == null || mBgList.size() == 0)) {
                        Toast.makeText(GameActivity.this, "动态壁纸功能正在维护", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(GameActivity.this,Live2dActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bg", mBgList);
                    bundle.putSerializable("live2d", mLive2dList);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,104);

                } else if (command.equals("live2dDialog")) {
                    if (mLive2dList == null || mLive2dList.size() == 0) {
                        Toast.makeText(GameActivity.this, "动态壁纸功能正在维护", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A non-numeric args[0] throws NumberFormatException. Only the first bean with
                    // a matching suit id opens; with no match, nothing happens.
                    int suit_id = Integer.parseInt(args[0]);
                    for (Live2dBean live2dBean : mLive2dList) {
                        if (live2dBean.getSuit_id() == suit_id) {
                            Intent intent = new Intent(GameActivity.this,NormalLive2dActivity.class);
                            intent.putExtra("path",live2dBean.getModelJsonPath());
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_bottom,R.anim.slide_out_bottom);

                            break;
                        }
                    }
                }else if (command.equals("setActionBgData")){
                    Type type = new TypeToken<ArrayList<BgBean>>(){}.getType();
                    // Only %22 is turned back into a double quote before Gson parsing; other
                    // percent escapes stay as they are.
                    String json = args[0].replaceAll("%22", "\"");
                    mBgList = new Gson().fromJson(json, type);
                    // The first background starts selected, and every background image is cached
                    // before unlock data is applied.
                    if (!mBgList.isEmpty()) mBgList.get(0).setSelected(true);
                    cacheLive2dBgRes(mBgList);
                    if (mLive2dList != null && mBgList != null && mActionjsonObject != null) setLive2dActionList();
                }else if (command.equals("setActionBaseData")){
                    Type type = new TypeToken<ArrayList<Live2dBean>>(){}.getType();
                    String json = args[0].replaceAll("%22", "\"");
                    mLive2dList = new Gson().fromJson(json, type);
                    // Motion lists can only be built once both base data and motion data have
                    // arrived, whichever comes second.
                    if (mMotionList != null) cacheLive2dRes();
                }else if (command.equals("setActionListData")){
                    Type type = new TypeToken<ArrayList<MotionBean>>(){}.getType();
                    String json = args[0].replaceAll("%22", "\"");
                    mMotionList = new Gson().fromJson(json, type);
                    if (mLive2dList != null) cacheLive2dRes();
                    if (mLive2dList != null && mBgList != null && mActionjsonObject != null) setLive2dActionList();
                }else if (command.equals("setActionBaseSuitList")){
                    try {
                        JSONArray jsonArray = new JSONArray(args[0]);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Requires setActionBaseData to have run first. Each suit id in the
                            // array unlocks at most the first bean with that id.
                            for (Live2dBean live2dBean : mLive2dList) {
                                if (live2dBean.getSuit_id() == jsonArray.getInt(i)) {
                                    live2dBean.setUnLock(true);
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else if (command.equals("Live2dActionList")){
                    try {
                        mActionjsonObject = new JSONObject(args[0]);
                        if (mLive2dList != null && mBgList != null && mActionjsonObject != null) setLive2dActionList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (command.equals("getHuDongPicType")) {
                    // The %s is filled with the constant 1, so the game script receives the string
                    // "1".
                    H5Sdk.shared().evalJs(String.format(
                            "window.game && game.scripts[\"al_scr_setHuDongPicType\"] && game.scripts[\"al_scr_setHuDongPicType\"].call(game, null, null, \"%s\");", 1));
                }
            }
        });
        // Requests whose URL is the game base URL followed by one of these paths are registered
        // with H5Sdk as ignored.
        String baseUrl = GameUpdate.getInstance().getMetaData(R.string.game_url);
        for (String item : new String[]{
                "games_game_rpc",
                "avg_server",
                "js/statistics.js",
                "avg_activity"
        }) {
            H5Sdk.shared().addIgnore(String.format("%s%s", baseUrl, item));
        }
        H5Sdk.shared().addLink(baseUrl, "");
        Log.i(LOG_TAG, "isAppZip:" + isAppzip());
    }


    /**
     * 根据动作列表数据设置模型、动作和背景的解锁状态
     */
    private void setLive2dActionList() {
        // Preconditions: mLive2dList is non-empty, and each bean's motion list was set by
        // cacheLive2dRes. The love flag and count go only on the first bean. A missing key throws
        // JSONException and stops marking partway, leaving earlier beans changed. Matching motions
        // get unlock_way -1, stopping at the first match per id. Backgrounds get unlock_type -1
        // with no break, so every background sharing an id is marked.
        try {
            mLive2dList.get(0).setLove(mActionjsonObject.getBoolean("result"));
            mLive2dList.get(0).setLoveNum(mActionjsonObject.getInt("num"));
            JSONArray actionlist = mActionjsonObject.getJSONArray("actionlist");
            for (Live2dBean live2dBean : mLive2dList) {
                ArrayList<MotionBean> motionList = live2dBean.getMotionList();
                for (int i = 0; i < actionlist.length(); i++) {
                    for (MotionBean actionBean : motionList) {
                        if (actionBean.getId() == actionlist.getInt(i)) {
                            actionBean.setUnlock_way(-1);
                            break;
                        }
                    }
                }
            }

            JSONArray live2dBackground = mActionjsonObject.getJSONArray("live2dBackground");
            for (int j = 0; j < live2dBackground.length(); j++) {
                for (BgBean bean : mBgList) {
                    if (bean.getId() == live2dBackground.getInt(j)) {
                        bean.setUnlock_type(-1);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 缓存模型资源
     */
    private void cacheLive2dRes() {
        // Action ids are 1-based positions in mMotionList: id 3 takes mMotionList.get(2). An id of
        // 0 or above the list size throws IndexOutOfBoundsException.
        String game_url = getResources().getString(R.string.game_url);
        for (Live2dBean bean : mLive2dList) {
            bean.init();
            ArrayList<MotionBean> motionBeans = new ArrayList<>();
            for (int actionId : bean.getActionIds()) {
                motionBeans.add(mMotionList.get(actionId - 1));
            }
            bean.setMotionList(motionBeans);
            // Each bean is initialised, given its motion list and unlock state, and only then
            // saved under the "live2d" cache folder.
            bean.setActionUnlock();
            H5Sdk.shared().saveLive2DRes(game_url, bean,"live2d");
        }
    }


    private void cacheLive2dBgRes(ArrayList<BgBean> bgList) {
        String game_url = getResources().getString(R.string.game_url);
        for (int i = 0; i < bgList.size(); i++) {
            final BgBean bgBean = bgList.get(i);
            // With game_url "G/" and static image "s1", the image is fetched from
            // G/avgq/Live2d/bg/s1.png into live2dBg/s1.png under the cache path. The bean's path
            // is set only on success; on failure it keeps its previous value.
            H5Sdk.shared().cacheResource(String.format("%savgq/Live2d/bg/%s",game_url, bgBean.getStatic_Image() + ".png"), "live2dBg"+ "/" + bgBean.getStatic_Image() + ".png", new H5Sdk.ICacheResult() {
                @Override
                public void OnSuceess(String url) {
                    bgBean.setPath(H5Sdk.shared().getCachePath()+"/"+"live2dBg"+"/"+bgBean.getStatic_Image()+".png");
                }

                @Override
                public void OnFaild(String error) {

                }
            });
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Code 100 reads an image through the content URI in data. A null intent or an IOException
        // reports failure to the page.
        if (requestCode == 100) {
            if (data != null) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    onPictureResult(true, GameListener.BitmapToBase64(BitmapFactory.decodeStream(in)));
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            onPictureResult(false, "");
            return;
        } else if (requestCode == 101) {
            // Code 101 expects the bitmap in the "data" extra. Cancellation or missing extras
            // report failure. Codes 100 and 101 return without calling super.
            if (resultCode != RESULT_CANCELED) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Bitmap photo = (Bitmap) extras.get("data");
                    onPictureResult(true, GameListener.BitmapToBase64(photo));
                    return;
                }
            }
            onPictureResult(false, "");
            return;
        }else if(requestCode == 104){
            // Replaces both lists with those returned by the live2d screen, so changes made there
            // are kept.
            if (data != null) {
                 mBgList = (ArrayList<BgBean>) data.getSerializableExtra("bg");
                 mLive2dList = (ArrayList<Live2dBean>) data.getSerializableExtra("live2d");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Unless the subclass handles exit, the user confirms first, and the web layer is
        // dismissed before the activity finishes.
        if (!onExitGame()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.exit_game);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    H5Sdk.shared().dismis();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.no, null).show();
        }
    }

    public void onGoodList(String arg) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web layer is a shared singleton, so it is dismissed here when the activity is
        // destroyed.
        H5Sdk.shared().dismis();
    }

    /**
     * The dialog is built now but shown after delay ms, and only if it is still the current one. A
     * closeAuthTimeOut or a newer call in between replaces or nulls mAuthDialog and cancels the
     * show. For example, a 10000 ms timeout followed by auth success at 3000 ms shows nothing. The
     * exit button kills the whole process.
     */
    public void showAuthTimeOut(long delay, DialogInterface.OnClickListener listener) {
        closeAuthTimeOut();

        mAuthDialog = new AlertDialog.Builder(GameActivity.this)
                .setMessage("授权超时，请重新授权！")
                .setPositiveButton("确定", listener)
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .create();
        final AlertDialog dialog = mAuthDialog;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAuthDialog == dialog && !isFinishing())
                    mAuthDialog.show();
            }
        }, delay);
    }

    public void closeAuthTimeOut() {
        if (mAuthDialog != null) {
            mAuthDialog.dismiss();
            mAuthDialog = null;
        }
    }

    /**
     * Returns early if the web layer is already showing, so a repeated success does not reload the
     * page. The page is placed below the notch height.
     */
    public void onAuthSuccess(String nickName, String openId, ViewGroup root) {
        if (H5Sdk.shared().isShow())
            return;
        int notch = NotchTools.getFullScreenTools().getNotchHeight(getWindow());
        Log.i(LOG_TAG, "nickName:" + nickName);
        Log.i(LOG_TAG, "openid:" + openId);
        hideGifLoad();
        closeAuthTimeOut();
        String baseUrl = GameUpdate.getInstance().getMetaData(R.string.game_url);
        String folder = GameUpdate.getInstance().getMetaData(R.string.game_name);
        // With base "B/", folder "f" and nickname "a b", the URL is
        // B/f/app.html?nickname=a%20b&openid=...&d=<current millis>. The timestamp makes each load
        // a distinct URL.
        H5Sdk.shared().show(root, String.format("%s%s/app.html?nickname=%s&openid=%s&d=%d",
                baseUrl, folder, Uri.encode(nickName), Uri.encode(openId), new Date().getTime()), 0, notch,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        showGifLoad();
        closeWaiting();
    }

    /**
     *
     * @param state
     *            是否拍照/从相册获取图片成功
     * @param b64
     *            图片的base64编码
     */
    public void onPictureResult(boolean state, String b64) {
        if (state) {
            // Both outcomes call window.getLocalPictureCallback; failure always passes an empty
            // string.
            H5Sdk.shared().evalJs(String.format("window.getLocalPictureCallback(true,\"%s\")", b64));
        } else {
            H5Sdk.shared().evalJs(String.format("window.getLocalPictureCallback(false,\"%s\")", ""));
        }
    }

    /**
     * @param suc
     *            分享结果
     */
    public void onShareResult(boolean suc) {
        if (suc) {
            // Each callback is guarded by window._apk_share_suc && ..., so a page that defines no
            // handler ignores the result.
            H5Sdk.shared().evalJs("window._apk_share_suc && window._apk_share_suc();");
        } else {
            H5Sdk.shared().evalJs("window._apk_share_faild && window._apk_share_faild();");
        }
    }

    /**
     *
     * @param orderId
     *            订单号
     * @param uid
     *            游戏角色id
     * @param suc
     *            支付成功或失败的标识
     */
    public void onPayResult(final String orderId, final String uid, boolean suc) {
        // Both ids are JSON-quoted, so they reach the game scripts as properly escaped JS strings.
        // On success, the order callback runs at once and the recharge message follows 2000 ms
        // later with the same arguments.
        String jsOrderId = JSONObject.quote(orderId);
        String jsUid = JSONObject.quote(uid);
        if (suc) {
            H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_OrderIdCallback\"] && " +
                    "game.scripts[\"al_scr_OrderIdCallback\"].call(game, null, null, %s,%s); " +
                    "setTimeout(function () { " +
                    "window.game && game.scripts[\"al_scr_SendMsgRecharge\"] && " +
                    "game.scripts[\"al_scr_SendMsgRecharge\"].call(game, null, null, %s,%s); " +
                    "}, 2000);", jsOrderId, jsUid, jsOrderId, jsUid));
        } else {
            H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_ChargeFailCallback\"] && " +
                    "game.scripts[\"al_scr_ChargeFailCallback\"].call(game, null, null, %s,%s);", jsOrderId, jsUid));
        }
    }


    /**
     * 创建等待对话框（不会自动显示）
     */
    public ProgressDialog waitDialog(Activity activity, String message) {
        // The caller must call show() itself. The dialog cannot be cancelled by the user and stays
        // until closeWaiting, which onAuthSuccess also calls.
        closeWaiting();
        mDialog = new ProgressDialog(activity);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(message);
        mDialog.setIndeterminate(false);
        mDialog.setCancelable(false);
        return mDialog;
    }

    /**
     * 关闭等待对话框
     */
    public void closeWaiting() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public boolean checkNetWorkState() {
        // Passes only when the state is not -1. The dialog's button finishes the activity, and
        // callers stop their setup when this returns false.
        int state = NetBroadcastReceiver.getNetWorkState(this);
        // -1 表示无网络
        if (state == -1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.net_exp)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            }).create().show();
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Pause and resume are forwarded to the shared web layer before the activity's own
        // handling.
        H5Sdk.shared().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        H5Sdk.shared().onResume();
        super.onResume();
    }


    /**
     * 读取应用 meta-data 中的 appzip 配置是否为 "true"
     */
    public boolean isAppzip() {
        try {
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns an absent key into "null". A boolean meta-data value true
            // becomes "true" and matches, while "TRUE" does not, since the comparison is
            // case-sensitive.
            String value = String.valueOf(ai.metaData == null ? null : ai.metaData.get("appzip"));

            if ("true".equals(value)) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 分享链接，自动选择是否在审核模式
     *
     * @param suid   用户id
     * @param plaNum 平台号
     * @return 返回分享连接
     */
    public static String getShareUrl(String suid, String plaNum) {
        // Review mode needs an instance, a listener and a gameVersion key "_r" plus the channel:
        // channel "abc" needs the key "_rabc". In review mode the path is share.html; otherwise it
        // is empty.
        boolean isReviewMode = (activity != null && activity.mListener != null
                && gameVersion != null && gameVersion.has(String.format("_r%s", activity.mListener.channel())));
        Log.i(LOG_TAG, "isReviewMode:" + isReviewMode);
        return String.format("http://share.example/avg_share/%s?c=%s&inviteCode=%s",
                isReviewMode ? "share.html" : "", plaNum, suid.replace("|", "_"));
    }

    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<String>();

        // Once a denial is stored, later launches skip the request and initialise directly.
        boolean permissionDenial = SharedPreferencesUtils.getBoolean(this, "permissonDenial", false);
        if (lackedPermission.size() == 0 || permissionDenial) {
            initSdk();
            checkRes();
        } else {
            // 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            // Request code 102 is the one onRequestPermissionsResult checks before recording a
            // denial.
            ActivityCompat.requestPermissions(this, requestPermissions, 102);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Initialisation runs whatever the user chose, so the game starts even when permissions
        // are refused.
        initSdk();
        checkRes();
        if(requestCode == 102 && !hasAllPermissionsGranted(grantResults)) {
            // 用户拒绝权限
            SharedPreferencesUtils.saveBoolean(this, "permissonDenial", true);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * An empty results array counts as all granted, because the loop finds no denial.
     */
    private  boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
}
