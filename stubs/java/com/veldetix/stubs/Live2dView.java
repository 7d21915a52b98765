/*
 * setModel clears the motion and keeps only the Moc file name, blank on any read or JSON error;
 * both setters refresh the content description that onDraw prints.
 */
package com.veldetix.stubs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.veldetix.lib.h5sdk.H5Sdk;

import org.json.JSONObject;

import java.io.File;

/**
 * Stand-in for the Live2D renderer: draws a circle with the moc file name of a model3.json and its motion.
 */
public class Live2dView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mModel = "";
    private String mMotion = "";

    public Live2dView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModel(String path) {
        mMotion = "";
        try {
            String moc = new JSONObject(H5Sdk.read(new File(path))).getJSONObject("FileReferences").getString("Moc");
            mModel = new File(moc).getName();
        } catch (Exception e) {
            mModel = "";
        }
        update();
    }

    public void startMotion(String name) {
        mMotion = name;
        update();
    }

    private void update() {
        setContentDescription((mModel + " " + mMotion).trim());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mModel.isEmpty()) {
            return;
        }
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        mPaint.setColor(0xFF3F6FB5);
        canvas.drawCircle(x, y, Math.min(x, y) / 2, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(40);
        canvas.drawText(getContentDescription().toString(), 20, y, mPaint);
    }
}
