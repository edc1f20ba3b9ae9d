// Stand-in for the Zendesk SDK: a user identity.
package com.zendesk.sdk.model.network;

public interface Identity {
}
