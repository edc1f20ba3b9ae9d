/*
 * Forwards the host of an incoming view intent to Unity from a short-lived activity that then
 * closes itself. onCreate stores the instance in a static field and posts a delayed empty message.
 * The shared static Handler then calls UnitySendMessage, finishes the activity and clears the
 * field. Because the field is cleared, a second delivered message does nothing.
 */
package jp.co.obraria.pluginproject;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class IntentReceiveActivity extends Activity {

	/**
	 * Static so the static Handler can reach the activity; it is set in onCreate and cleared once
	 * the message has been handled.
	 */
	private static IntentReceiveActivity mThisActivity = null;

	private static Handler mMoveActivityHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The null check turns any later message into a no-op, since the first one handled
			// clears the field.
			if (mThisActivity != null) {
				Log.d("IntentReceiveActivity", "------------------");
				Log.d("IntentReceiveActivity", "handleMessage");
				Log.d("IntentReceiveActivity", "------------------");
				mThisActivity.UnitySendMessage();
				mThisActivity.finish();
				mThisActivity = null;
			}
		}
	};

	/**
	 * Only ACTION_VIEW intents that carry data with a host are forwarded, and only the URI host
	 * reaches the WebViewDialog object.
	 */
	public void UnitySendMessage() {
		// Reads the intent this activity was started with; it is read only when the message is
		// handled, not in onCreate.
		Intent i_getvalue = getIntent();
		String action = i_getvalue.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = i_getvalue.getData();
			if (uri != null && uri.getHost() != null) {
				String host = uri.getHost();
				Log.d("IntentReceiveActivity", "------------------");
				Log.d("IntentReceiveActivity", host);
				UnityPlayer.UnitySendMessage("WebViewDialog", "TriggerOpenURL", host);
				Log.d("IntentReceiveActivity", "------------------");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("IntentReceiveActivity", "------------------");
		Log.d("IntentReceiveActivity", "onCreate");
		Log.d("IntentReceiveActivity", "------------------");
		mThisActivity = this;
		// Defers the work by at least 10 ms so that onCreate returns before the activity sends to
		// Unity and finishes.
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
	}
}
