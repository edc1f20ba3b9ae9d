// Stand-in for the Zendesk SDK: a plain screen that logs the intent it is started with.
package com.zendesk.sdk.requests;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class RequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Zendesk", "RequestActivity: " + getIntent());
    }
}
