// Stand-in for the Zendesk SDK: an identity of name, external id and email.
package com.zendesk.sdk.model.network;

import java.util.Objects;

public class AnonymousIdentity implements Identity {
    private String name, externalId, email;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AnonymousIdentity)) {
            return false;
        }
        AnonymousIdentity other = (AnonymousIdentity) o;
        return Objects.equals(name, other.name) && Objects.equals(externalId, other.externalId)
                && Objects.equals(email, other.email);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, externalId, email);
    }

    @Override
    public String toString() {
        return "AnonymousIdentity " + name + " " + externalId + " " + email;
    }

    public static class Builder {
        private final AnonymousIdentity identity = new AnonymousIdentity();

        public Builder withNameIdentifier(String name) {
            identity.name = name;
            return this;
        }

        public Builder withExternalIdentifier(String externalId) {
            identity.externalId = externalId;
            return this;
        }

        public Builder withEmailIdentifier(String email) {
            identity.email = email;
            return this;
        }

        public AnonymousIdentity build() {
            return identity;
        }
    }
}
