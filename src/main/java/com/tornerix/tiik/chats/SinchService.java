/*
 * Owns one messaging client for the logged-in Parse user and lends it to screens through a binder
 * for sending messages and registering listeners. Both a start and a bind create the client when
 * it is missing and a user is logged in; a start also broadcasts whether a client exists.
 * Destroying the service terminates the client and clears it.
 */
package com.tornerix.tiik.chats;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseUser;
import com.sinch.android.rtc.messaging.MessageClient;
import com.sinch.android.rtc.messaging.MessageClientListener;
import com.sinch.android.rtc.messaging.WritableMessage;

public class SinchService extends Service {

    private final SinchServiceInterface sinchServiceInterface = new SinchServiceInterface();
    private MessageClient messageClient;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startMessageClient();

        // LoginActivity waits for this to open the main screen
        Intent broadcastIntent = new Intent("com.tornerix.tiik.main.LoginActivity");
        // false when no Parse user was logged in, because then no client is created.
        broadcastIntent.putExtra("success", messageClient != null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        startMessageClient();
        return sinchServiceInterface;
    }

    @Override
    public void onDestroy() {
        if (messageClient != null) {
            messageClient.terminate();
            messageClient = null;
        }
        super.onDestroy();
    }

    private void startMessageClient() {
        // The null check keeps a second start or bind from creating another client.
        if (messageClient == null && ParseUser.getCurrentUser() != null) {
            messageClient = MessageClient.start(ParseUser.getCurrentUser().getObjectId());
        }
    }

    public class SinchServiceInterface extends Binder {

        public void sendMessage(String recipientUserId, String textBody, String chatId, String senderAlias) {
            WritableMessage message = new WritableMessage(recipientUserId, textBody);
            // The chat id and sender alias travel as headers beside the recipient and text body.
            message.addHeader("CHAT_ID", chatId);
            message.addHeader("SENDER_ALIAS", senderAlias);
            messageClient.send(message);
        }

        public void addMessageClientListener(MessageClientListener listener) {
            messageClient.addMessageClientListener(listener);
        }

        public void removeMessageClientListener(MessageClientListener listener) {
            messageClient.removeMessageClientListener(listener);
        }
    }
}
