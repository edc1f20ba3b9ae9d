/*
 * Collects device status for a caller: battery state and percentage, cellular or Wi-Fi signal
 * level, time zone names and locale details. Init stores the activity and registers a battery
 * broadcast receiver. On the UI thread it also registers a signal-strength listener. These
 * callbacks overwrite fields that GetStatus, GetLevel and GetNetworkLevel later read. Init must
 * run before Destroy and before the Wi-Fi branch of GetNetworkLevel, because both use the stored
 * activity. The time zone and locale methods read only JVM defaults and need no setup.
 */
package jp.co.obraria.pluginproject;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

public final class PluginProject {
	private Activity mActivity;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Raw BatteryManager EXTRA_STATUS value from the last broadcast; it stays 0 until the first
	 * broadcast arrives.
	 */
	private int mStatus = 0; // 電池状態
	/**
	 * Percentage computed in onReceive; it stays 0 until the first broadcast.
	 */
	private int mLevel = 0; // 残量
	/**
	 * Stays 0 until the listener first fires, and for good if no telephony service was found.
	 */
	private int mCareerLevel = 0; // 電波強度

	private PhoneStateListener mPhoneStateListener; // 電波強度
	private TelephonyManager mTelephonyManager;

	/**
	 * The ordinals line up with the BatteryManager status constants: BS_NONE is 0 (the default
	 * when the extra is absent), BS_UNKNOWN is 1 and so on up to BS_FULL at 5. GetStatus returns
	 * the raw integer, not a value of this enum.
	 */
	enum BATTERY_STATUS {
		BS_NONE, BS_UNKNOWN, BS_CHARGING, BS_DISCHARGING, BS_NOT_CHARGING, BS_FULL
	}

	/**
	 * 初期化
	 * 
	 * @param act
	 */
	public void Init(Activity act) {
		mActivity = act;

		// 電池
		mBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// The battery broadcast is sticky, so its current value arrives soon after
				// registration, without waiting for a change.
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
					mStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
					// Multiplying before dividing keeps integer precision: level 45 on scale 50
					// gives 4500 / 50 = 90. When the scale is absent, it defaults to 100 and the
					// raw level is the percentage.
					mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
							/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				}
			}
		};

		// runOnUiThread posts the block when Init is called from another thread, so the listener
		// and mTelephonyManager may be set only after Init returns.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mPhoneStateListener = new PhoneStateListener() {
					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						mCareerLevel = signalStrength.getLevel(); // 0 - 4の一般化された値を返す
					}
				};

				// The telephony service may be missing, so registration is skipped when it is null
				// and mCareerLevel then stays 0.
				mTelephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
				if (mTelephonyManager != null) {
					mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				}
			}

		});

		// 電池
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// Registered on the application context, so Destroy must unregister it through that same
		// context.
		mActivity.getApplicationContext().registerReceiver(mBroadcastReceiver, filter);

	}

	/**
	 * リスナー解除
	 */
	public void Destroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
		// so Destroy must follow exactly one Init.
		mActivity.getApplicationContext().unregisterReceiver(mBroadcastReceiver);
		if (mTelephonyManager != null) {
			// LISTEN_NONE stops the callbacks; mCareerLevel keeps its last value afterwards.
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		mPhoneStateListener = null;
	}

	/**
	 * ネットワークの接続強度を取得
	 * 
	 * @param is_carrier
	 *            true:電波接続の強度を返す false:wifi強度を返す
	 * @return
	 */
	public int GetNetworkLevel(boolean is_carrier) {
		// The carrier value is the cached listener result, while the Wi-Fi value is read fresh
		// from WifiManager on each call.
		int level;
		if (is_carrier) {
			// 電波の強度
			level = mCareerLevel;
		} else {
			// wifiの強度
			WifiManager manager;
			manager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			// Maps RSSI into levels 0 to 4, the same range as the carrier value. For example, -50
			// dBm gives 4, and anything at or below -100 gives 0.
			level = WifiManager.calculateSignalLevel(info.getRssi(), 5);
		}
		return level;
	}

	/**
	 * バッテリーステータス取得
	 * 
	 * @return バッテリーステータス 定義は以下のとおり enum BATTERY_STATUS { BS_NONE, BS_UNKNOWN,
	 *         BS_CHARGING, BS_DISCHARGING, BS_NOT_CHARGING, BS_FULL }
	 */
	public int GetStatus() {
		return mStatus;

	}

	/**
	 * バッテリー残量取得
	 * 
	 * @return バッテリー残量（%） 0〜100
	 */
	public int GetLevel() {
		return mLevel;
	}

	/**
	 * 現在の地方名を返す
	 */
	public String GetTimeZoneShortName() {
		TimeZone tz = TimeZone.getDefault();
		String name = "";
		if (tz != null) {
			// Passing false gives the standard-time name even while daylight time is in effect;
			// the name is localized to Japanese whatever the device locale.
			name = tz.getDisplayName(false, TimeZone.SHORT, Locale.JAPANESE);

		}
		return name;
	}

	/**
	 * 現在の地方名を返す
	 */
	public String GetTimeZoneLongName() {
		TimeZone tz = TimeZone.getDefault();
		String name = "";
		if (tz != null) {
			// Same as the short form but with the LONG style, still standard time and in Japanese.
			name = tz.getDisplayName(false, TimeZone.LONG, Locale.JAPANESE);

		}
		return name;
	}

	/**
	 * timezoneの表記を取得
	 */
	public String GetTimeZoneName() {
		String name = "";
		java.util.TimeZone tz = java.util.TimeZone.getDefault();

		if (tz != null) {
			// Uses the default locale, unlike GetTimeZoneShortName, which forces Japanese.
			name = tz.getDisplayName(false, TimeZone.SHORT);
		}
		return name;
	}

	/**
	 * 国コードを取得
	 */
	public String GetLocaleDefaultCountry() {
		Locale defLocale = Locale.getDefault();
		// Gives the region code, for example "JP" for ja_JP, or an empty string when the default
		// locale has no country.
		String ret = defLocale.getCountry().toString();
		return ret;
	}

	/**
	 * ロケール L O G
	 */
	public String GetLocaleList() {
		String ret;
		Locale defLocale = Locale.getDefault();
		Locale[] locale;

		// Builds multi-line text: "getDefault:", the default locale, "Country:", its country, then
		// a blank line, the list header and one line per available locale.
		ret = "getDefault:" + "\n" + defLocale.toString();
		ret += "\nCountry:" + "\n" + defLocale.getCountry().toString();

		ret += "\n\ngetAvailableLocales List:";
		locale = Locale.getAvailableLocales();
		for (int i = 0; i < locale.length; i++) {
			String str = locale[i].toString();
			ret += "\n" + str;
		}

		return ret;
	}
}
