/*
 * Screen where the player picks a background and a Live2D model and plays its motions. Background
 * and model lists arrive as serializable intent extras, and each list is shown as a row of
 * buttons. Each button's tag routes its click: null means locked, otherwise the bean's type picks
 * the action. Selection changes are made on the beans themselves, and finish returns both lists
 * with RESULT_OK, so the caller receives the updated objects.
 */
package com.veldetix.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veldetix.game.avg.R;
import com.veldetix.lib.bean.BgBean;
import com.veldetix.lib.bean.Live2dBean;
import com.veldetix.lib.bean.MotionBean;
import com.veldetix.stubs.Live2dView;

import java.util.ArrayList;

public class Live2dActivity extends Activity implements View.OnClickListener {

    private ArrayList<BgBean> mBgList;
    private ArrayList<Live2dBean> mLive2dList;
    private ImageView mBg;
    private Live2dView mModel;
    private LinearLayout mBgs;
    private LinearLayout mMotions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live2d);
        mBg = findViewById(R.id.bg);
        mModel = findViewById(R.id.model);
        mBgs = findViewById(R.id.bgs);
        mMotions = findViewById(R.id.motions);
        // Both extras are required. The model loop below reads mLive2dList directly, and showBgs
        // reads mBgList.
        mBgList = (ArrayList<BgBean>) getIntent().getSerializableExtra("bg");
        mLive2dList = (ArrayList<Live2dBean>) getIntent().getSerializableExtra("live2d");
        showBgs();
        LinearLayout models = findViewById(R.id.models);
        // The first unlocked model is shown at start. If none is unlocked, no model is loaded and
        // the motion row stays empty.
        Live2dBean first = null;
        for (Live2dBean bean : mLive2dList) {
            // Locked models are still listed, dimmed and with no tag.
            addItem(models, bean.getName(), !bean.isUnLock(), bean);
            if (first == null && bean.isUnLock()) {
                first = bean;
            }
        }
        if (first != null) {
            showModel(first);
        }
    }

    /**
     * A locked button is drawn at 40% opacity and gets a null tag, which onClick treats as locked.
     * The button is returned so callers can also mark it selected.
     */
    private Button addItem(LinearLayout row, String text, boolean locked, Object item) {
        Button button = new Button(this);
        button.setText(text);
        button.setAlpha(locked ? 0.4f : 1f);
        button.setTag(locked ? null : item);
        button.setOnClickListener(this);
        row.addView(button);
        return button;
    }

    @Override
    public void onClick(View v) {
        Object item = v.getTag();
        if (item == null) {
            Toast.makeText(this, "尚未解锁", Toast.LENGTH_SHORT).show();
        } else if (item instanceof BgBean) {
            // Exactly one background ends up selected, matched by identity. The row and the image
            // are then rebuilt from the beans.
            for (BgBean bean : mBgList) {
                bean.setSelected(bean == item);
            }
            showBgs();
        } else if (item instanceof Live2dBean) {
            showModel((Live2dBean) item);
        } else {
            // Only BgBean, Live2dBean and MotionBean are ever used as tags, so anything left here
            // is a motion.
            mModel.startMotion(((MotionBean) item).getName());
        }
    }

    private void showBgs() {
        // The row is rebuilt from scratch, so dimming and selection always match the current bean
        // state.
        mBgs.removeAllViews();
        for (BgBean bean : mBgList) {
            // unlock_type above 0 means locked; 0 and -1 are both usable. The button label is the
            // static_Image value.
            addItem(mBgs, bean.getStatic_Image(), bean.getUnlock_type() > 0, bean).setSelected(bean.isSelected());
            if (bean.isSelected()) {
                mBg.setImageBitmap(BitmapFactory.decodeFile(bean.getPath()));
            }
        }
    }

    private void showModel(Live2dBean bean) {
        // The motion row is replaced with this model's motions, and motions with unlock_way above
        // 0 are locked.
        mModel.setModel(bean.getModelJsonPath());
        mMotions.removeAllViews();
        for (MotionBean motion : bean.getMotionList()) {
            addItem(mMotions, motion.getName(), motion.getUnlock_way() > 0, motion);
        }
    }

    @Override
    public void finish() {
        // The result is always RESULT_OK with the same list objects read in onCreate, including
        // when the user leaves with Back.
        Intent data = new Intent();
        data.putExtra("bg", mBgList);
        data.putExtra("live2d", mLive2dList);
        setResult(RESULT_OK, data);
        super.finish();
    }
}
