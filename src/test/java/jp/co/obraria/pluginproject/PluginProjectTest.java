/*
 * Robolectric test of PluginProject after Init on a bare activity. It reads battery level and
 * status from a sticky ACTION_BATTERY_CHANGED broadcast, maps cellular and Wi-Fi signal strength
 * to levels, and reports time zone and locale names. After Destroy it stops taking battery
 * updates.
 */
package jp.co.obraria.pluginproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class PluginProjectTest {
	@Test
	public void batterySignalTimeZoneAndLocale() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PluginProject plugin = new PluginProject();
		plugin.Init(activity);

		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 42);
		battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
		// A sticky broadcast is also delivered to receivers registered later, and idle runs that
		// delivery on the main looper before the reads.
		activity.sendStickyBroadcast(battery);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42, plugin.GetLevel());
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, plugin.GetStatus());

		CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-60).build();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
				SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(gsm)).build());
		// A GSM signal with an RSSI of -60 is expected to give level 4.
		assertEquals(4, plugin.GetNetworkLevel(true));

		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		// Wi-Fi at 50 percent is expected to give level 2.
		assertEquals(2, plugin.GetNetworkLevel(false));

		TimeZone zone = TimeZone.getDefault();
		// Fixing the zone to Tokyo and the locale to Japan pins the names below; the finally block
		// puts the default zone back.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			Locale.setDefault(Locale.JAPAN);
			assertEquals("JST", plugin.GetTimeZoneShortName());
			assertEquals("日本標準時", plugin.GetTimeZoneLongName());
			assertEquals("JST", plugin.GetTimeZoneName());
			assertEquals("JP", plugin.GetLocaleDefaultCountry());
			// The list begins with a label line, then its value on the next line, for each entry.
			assertTrue(plugin.GetLocaleList().startsWith("getDefault:\nja_JP\nCountry:\nJP\n"));
		} finally {
			TimeZone.setDefault(zone);
		}

		// After Destroy a new broadcast with level 7 must leave the cached 42 unchanged, which
		// shows the receiver no longer gets updates.
		plugin.Destroy();
		activity.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 7));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42, plugin.GetLevel());
	}
}
