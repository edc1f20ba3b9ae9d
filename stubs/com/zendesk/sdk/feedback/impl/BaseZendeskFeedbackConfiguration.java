// Stand-in for the Zendesk SDK: the contact form's subject, tags and additional info.
package com.zendesk.sdk.feedback.impl;

import java.util.List;

public abstract class BaseZendeskFeedbackConfiguration {
    public abstract String getRequestSubject();

    public abstract List<String> getTags();

    public abstract String getAdditionalInfo();
}
