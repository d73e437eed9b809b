/*
 * Broadcasts UPDATE_ADS on the main thread every 60 seconds, starting one minute after
 * construction. Each handled message posts the next one, so it repeats as long as the main looper
 * runs.
 */
package com.evderio.ebookreader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evderio.ebookreader.utils.GlobalEventListener;

public class UpdateAdsNotifier {

	private Handler handler;

	UpdateAdsNotifier() {
		handler = new Handler(Looper.getMainLooper(), m -> handleMessage(m));
		handler.sendEmptyMessageDelayed(3, 60000);
	}

	private boolean handleMessage(Message msg) {
		// Any other message code is reported as unhandled by returning false.
		if(msg.what == 3) {
			EbookReaderAppBase.broadcastEvent(GlobalEventListener.Event.UPDATE_ADS);
			handler.sendEmptyMessageDelayed(3, 60000);
			return true;
		}

		return false;
	}
}
