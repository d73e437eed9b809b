package com.evderio.ebookreader.activity;

import android.content.Context;

public interface LoaderListener {
    public void onEndLoad(Object notice);

    public Context getActivityContext();
}
