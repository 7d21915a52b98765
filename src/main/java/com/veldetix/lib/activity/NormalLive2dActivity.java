/*
 * Full-screen viewer for one Live2D model. The model path comes from the "path" extra, the view is
 * built in code, and any tap closes the screen.
 */
package com.veldetix.lib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.veldetix.game.avg.R;
import com.veldetix.stubs.Live2dView;

public class NormalLive2dActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Live2dView view = new Live2dView(this, null);
        view.setModel(getIntent().getStringExtra("path"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The animation is set right after finish: no enter animation (0) and a slide out
                // toward the bottom.
                overridePendingTransition(0, R.anim.slide_out_bottom);
            }
        });
        setContentView(view);
    }
}
