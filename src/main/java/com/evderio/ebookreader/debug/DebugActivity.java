/*
 * Shows a CrossView as the whole content and passes it the coordinates of each touch the activity
 * receives, then asks it to redraw. The static start method launches it from any context. onCreate
 * logs the launch intent's data and MIME type, then creates the view, so mView is set before any
 * touch arrives.
 */
package com.evderio.ebookreader.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.utils.CrossView;

public class DebugActivity extends Activity {
    CrossView mView = null;

    public static void start(Context ctx) {
        // Setting up activity intending and show the new activity
        Intent actionIntent = new Intent(ctx, DebugActivity.class);
        ctx.startActivity(actionIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ELog.v(110101, "AnyIntentActivity uri: %s, mime: %s",
                new Object[]{getIntent().getDataString(), getIntent().getType()});

        mView = new CrossView(this);
        mView.setVisibility(View.VISIBLE);
        setContentView(mView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        mView.setPoint(e.getX(), e.getY());
        mView.invalidate();

        // Returning false reports the touch as not consumed by the activity.
        return false;
    }
}
