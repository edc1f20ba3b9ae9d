// Stand-in for the Zendesk SDK: keeps the identity that ZendeskConfig.setIdentity last set.
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.network.AnonymousIdentity;
import com.zendesk.sdk.model.network.Identity;

public enum SdkStorage {
    INSTANCE;

    private final IdentityStorage identityStorage = new IdentityStorage();

    public IdentityStorage identity() {
        return identityStorage;
    }

    public static class IdentityStorage {
        public Identity identity;

        public Identity anonymiseIdentity() {
            return identity instanceof AnonymousIdentity ? identity : null;
        }

        public Identity getIdentity() {
            return identity;
        }
    }
}
