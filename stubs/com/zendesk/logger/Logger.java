// Stand-in for the Zendesk SDK: logs the flag it is given.
package com.zendesk.logger;

import android.util.Log;

public class Logger {
    public static void setLoggable(boolean loggable) {
        Log.i("Zendesk", "setLoggable: " + loggable);
    }
}
