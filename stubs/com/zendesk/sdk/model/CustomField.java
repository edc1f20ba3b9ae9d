// Stand-in for the Zendesk SDK: a ticket field id and its value.
package com.zendesk.sdk.model;

public class CustomField {
    private final Long id;
    private final String value;

    public CustomField(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public String toString() {
        return id + "=" + value;
    }
}
