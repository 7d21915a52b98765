/*
 * Hosts the game for the "avg" channel and routes login through SignIn. onCreate sets mListener
 * before calling super, then inflates the layout and keeps the root and loader views. Login runs
 * from onAutoLoginAndLogin through onSwitchUser to SignIn.login. Its onLogin callback passes the
 * user and mRoot to onAuthSuccess.
 */
package com.veldetix.game.avg;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.veldetix.lib.GameActivity;
import com.veldetix.lib.GameListener;
import com.veldetix.stubs.SignIn;

import org.json.JSONObject;

public class MainActivity extends GameActivity implements DialogInterface.OnClickListener, SignIn.Callback {

    private ViewGroup mRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mListener = new GameListener("avg");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mRoot = findViewById(R.id.root);
        mLoadView = findViewById(R.id.load);
    }

    @Override
    public void onAutoLoginAndLogin() {
        // The timeout is 30000 ms. This activity is passed as the click listener, and its onClick
        // starts the whole login again.
        showAuthTimeOut(30000, this);
        onSwitchUser();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onAutoLoginAndLogin();
    }

    @Override
    public void onSwitchUser() {
        SignIn.login(this, this);
    }

    @Override
    public void onLogin(String nickname, String openId) {
        onAuthSuccess(nickname, openId, mRoot);
    }

    @Override
    public String getDeviceInfo() {
        // JSONObject.quote escapes each value and wraps it in quotes, so the result stays valid
        // JSON whatever the model name holds; the tests expect it to begin with {"model":.
        return String.format("{\"model\":%s,\"os\":%s}", JSONObject.quote(Build.MODEL), JSONObject.quote(Build.VERSION.RELEASE));
    }

    @Override
    public void showGifLoad() {
        // The loader view can be gone by now: the tests find no R.id.load once the page has
        // finished loading.
        if (mLoadView != null) {
            mLoadView.bringToFront();
        }
    }
}
