/*
 * Stand-in for the messaging SDK's sent or received message (the SDK is served by no registry):
 * what was sent, with the id and time the client gave it.
 */
package com.sinch.android.rtc.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Message {
    private final String messageId = UUID.randomUUID().toString();
    private final Date timestamp = new Date();
    private final List<String> recipientIds;
    private final String textBody;
    private final Map<String, String> headers;

    Message(WritableMessage sent) {
        this.recipientIds = Collections.unmodifiableList(new ArrayList<>(sent.getRecipientIds()));
        this.textBody = sent.getTextBody();
        this.headers = Collections.unmodifiableMap(new HashMap<>(sent.getHeaders()));
    }

    public String getMessageId() {
        return messageId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public List<String> getRecipientIds() {
        return recipientIds;
    }

    public String getTextBody() {
        return textBody;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
