/*
 * Robolectric tests for IntentReceiveActivity on a VIEW intent. With a host in the URI, the
 * activity sends the host to WebViewDialog.TriggerOpenURL, seen as a line under the "Unity" log
 * tag, and finishes. Without a host it sends nothing and still finishes.
 */
package jp.co.obraria.pluginproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiveActivityTest {
	@Test
	public void viewLinkSendsHostAndFinishes() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("pluginproject://somehost/x"));
		IntentReceiveActivity activity = Robolectric.buildActivity(IntentReceiveActivity.class, intent).setup().get();
		// Runs the main-looper tasks due in the next 20 ms, so any delayed work the activity
		// posted has run before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertEquals("WebViewDialog.TriggerOpenURL: somehost", ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void viewLinkWithoutHostSendsNothingAndFinishes() {
		// An opaque URI without "//" has no authority, so Uri.getHost returns null.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("pluginproject:nohost"));
		IntentReceiveActivity activity = Robolectric.buildActivity(IntentReceiveActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
		assertTrue(activity.isFinishing());
	}
}
