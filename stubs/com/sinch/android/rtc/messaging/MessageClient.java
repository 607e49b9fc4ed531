/*
 * Stand-in for the messaging SDK's client (the SDK is served by no registry): a client started for
 * one user id relays messages to the started clients of its recipients in this process. Listener
 * calls arrive on the main thread.
 */
package com.sinch.android.rtc.messaging;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.PushPair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageClient {
    private static final List<MessageClient> startedClients = new CopyOnWriteArrayList<>();

    private final String userId;
    private final List<MessageClientListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MessageClient(String userId) {
        this.userId = userId;
    }

    /**
     * The real SDK has no static start; its message client comes from a started SinchClient.
     */
    public static MessageClient start(String userId) {
        MessageClient client = new MessageClient(userId);
        startedClients.add(client);
        return client;
    }

    public void terminate() {
        startedClients.remove(this);
        listeners.clear();
    }

    public void addMessageClientListener(MessageClientListener listener) {
        listeners.add(listener);
    }

    public void removeMessageClientListener(MessageClientListener listener) {
        listeners.remove(listener);
    }

    /**
     * In this stub, delivery reaches only clients started in this process, and a recipient without
     * one gets onShouldSendPushData with one empty PushPair. The real SDK sends messages through
     * its service instead of matching local clients.
     */
    public void send(WritableMessage writableMessage) {
        final Message message = new Message(writableMessage);
        if (!startedClients.contains(this) || message.getRecipientIds().isEmpty()) {
            mainHandler.post(new Runnable() {
                public void run() {
                    for (MessageClientListener l : listeners) {
                        l.onMessageFailed(MessageClient.this, message, new MessageFailureInfo());
                    }
                }
            });
            return;
        }
        for (final String recipientId : message.getRecipientIds()) {
            final List<MessageClient> recipientClients = new ArrayList<>();
            for (MessageClient client : startedClients) {
                if (client.userId.equals(recipientId)) {
                    recipientClients.add(client);
                }
            }
            mainHandler.post(new Runnable() {
                public void run() {
                    for (MessageClientListener l : listeners) {
                        l.onMessageSent(MessageClient.this, message, recipientId);
                    }
                    if (recipientClients.isEmpty()) {
                        List<PushPair> pushPairs = new ArrayList<>();
                        pushPairs.add(new PushPair());
                        for (MessageClientListener l : listeners) {
                            l.onShouldSendPushData(MessageClient.this, message, pushPairs);
                        }
                        return;
                    }
                    for (MessageClient recipient : recipientClients) {
                        for (MessageClientListener l : recipient.listeners) {
                            l.onIncomingMessage(recipient, message);
                        }
                    }
                    for (MessageClientListener l : listeners) {
                        l.onMessageDelivered(MessageClient.this, new MessageDeliveryInfo());
                    }
                }
            });
        }
    }
}
