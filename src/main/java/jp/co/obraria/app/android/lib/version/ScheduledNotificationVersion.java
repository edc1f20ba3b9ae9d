/*
 * Holds one build version string, readable only from classes in its package.
 */
package jp.co.obraria.app.android.lib.version;

final class ScheduledNotificationVersion {
	public static final String BUILD = "1.0.1";
}
