/*
 * Forwards warnings, with or without a throwable, to Android's log under the given tag.
 */
package jp.co.obbetec.konnect;

/**
 * The package's log.
 */
class Log {

    private Log() {}

    static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

}
