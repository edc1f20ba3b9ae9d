/*
 * Holds fixed version constants laid out like Android's Build.VERSION and VERSION_CODES, as a
 * string and integer codes.
 */
package jp.co.obraria.app.android.lib.version;

/**
 * Android.Build dummy
 */
public class Build {
	public static class VERSION {
		public static final String SDK = "1.0.1";

		public static final int CODENAME = 1;
	}

	public static class VERSION_CODES {
		public static final int BASE = 1;
	}
}
