// Stand-in for the Zendesk SDK: init checks its three values; the setters log what they are given.
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.util.Log;

import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.CustomField;
import com.zendesk.sdk.model.network.Identity;
import com.zendesk.sdk.storage.SdkStorage;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.List;

public enum ZendeskConfig {
    INSTANCE;

    private boolean initialized;

    public boolean isInitialized() {
        return initialized;
    }

    public void init(Context context, String url, String appId, String oauthId, ZendeskCallback<String> callback) {
        Log.i("Zendesk", "init: " + url + " " + appId + " " + oauthId);
        // Checks only that each value is non-empty and calls back at once, unlike the SDK, which
        // fetches its settings from the server.
        String empty = url == null || url.isEmpty() ? "url" : appId == null || appId.isEmpty() ? "appId"
                : oauthId == null || oauthId.isEmpty() ? "oauthId" : null;
        if (empty != null) {
            callback.onError(new ErrorResponse(empty + " is empty"));
        } else {
            initialized = true;
            callback.onSuccess(url);
        }
    }

    public void setIdentity(Identity identity) {
        Log.i("Zendesk", "setIdentity: " + identity);
        SdkStorage.INSTANCE.identity().identity = identity;
    }

    /**
     * Only logs here, while the SDK attaches these fields to the tickets it creates.
     */
    public void setCustomFields(List<CustomField> customFields) {
        Log.i("Zendesk", "setCustomFields: " + customFields);
    }

    public void setSdkOptions(DefaultSdkOptions options) {
        Log.i("Zendesk", "setSdkOptions: overrideResourceLoadingInWebview " + options.overrideResourceLoadingInWebview());
    }

    public void setContactConfiguration(BaseZendeskFeedbackConfiguration configuration) {
        Log.i("Zendesk", "setContactConfiguration: " + configuration.getRequestSubject() + " "
                + configuration.getTags() + " " + configuration.getAdditionalInfo());
    }
}
