// Stand-in for the Zendesk SDK: options of the SDK's screens.
package com.zendesk.sdk.network.impl;

public class DefaultSdkOptions {
    public boolean overrideResourceLoadingInWebview() {
        return false;
    }
}
