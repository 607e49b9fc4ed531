/*
 * Stand-in for the messaging SDK's outgoing message (the SDK is served by no registry):
 * a recipient id, a text body and headers.
 */
package com.sinch.android.rtc.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WritableMessage {
    private final List<String> recipientIds = new ArrayList<>();
    private final String textBody;
    private final Map<String, String> headers = new HashMap<>();

    public WritableMessage(String recipientUserId, String textBody) {
        if (recipientUserId != null) {
            recipientIds.add(recipientUserId);
        }
        this.textBody = textBody;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public List<String> getRecipientIds() {
        return recipientIds;
    }

    public String getTextBody() {
        return textBody;
    }
}
