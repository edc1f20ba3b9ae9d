// Stand-in for the Zendesk SDK: a plain help center screen; Builder.show starts it.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SupportActivity extends Activity {
    /**
     * Shows an empty screen, unlike the SDK's help center screen, which lists articles.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Zendesk", "SupportActivity: " + getIntent());
    }

    public static class Builder {
        public void show(Context context) {
            Log.i("Zendesk", "SupportActivity.Builder.show");
            context.startActivity(new Intent(context, SupportActivity.class));
        }
    }
}
