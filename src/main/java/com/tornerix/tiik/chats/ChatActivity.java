/*
 * Runs one two-party chat screen, with a header card showing the post's thumbnail, title, price
 * and up to four tags. Intent extras pick the chat row, the post and the two parties, and the
 * other party becomes the recipient. Past messages load from ChatLog through Parse. New ones are
 * added to the list at once, then sent through the bound SinchService once the Chats row has
 * saved. A sent message is logged to ChatLog and starts a 3-second timer: a Parse push goes out
 * only if Sinch reported neither delivery nor failure, and the back key stays locked meanwhile.
 */
package com.tornerix.tiik.chats;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SendCallback;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.messaging.Message;
import com.sinch.android.rtc.messaging.MessageClient;
import com.sinch.android.rtc.messaging.MessageClientListener;
import com.sinch.android.rtc.messaging.MessageDeliveryInfo;
import com.sinch.android.rtc.messaging.MessageFailureInfo;
import com.sinch.android.rtc.messaging.WritableMessage;
import com.tornerix.tiik.R;
import com.tornerix.tiik.main.MainActivity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends ActionBarActivity {

    Toolbar tb;
    SimpleDraweeView toolbarThumb;
    TextView toolbarTitle, toolbarPrice;
    TextView tag1, tag2, tag3, tag4;
    Vibrator vibrator;
    Toast toastObj;
    ProgressBar chatProgressBar;
    TextView noMessagesTextView, noMessagesCarefulTextView;

    Context con;
    /**
     * Read when the activity object is built, so a Parse user must already be logged in before
     * this screen is started.
     */
    private String currentUserId = ParseUser.getCurrentUser().getObjectId();
    /**
     * recipient is the party that is not the current user; it stays null if the current user is
     * neither seller nor buyer.
     */
    private String messageBody, seller, recipient, postId, chatId, buyer, cardTitle, cardTitleWithAlias, cardPrice, thumbUrl;
    List<String> cardTagsList;
    /**
     * notifyChatObject is rebuilt before each use, so its field holds only the latest pointer
     * saved.
     */
    ParseObject notifyChatObject, updateChatObject, parseMessage;

    /**
     * Milliseconds of haptic feedback on every send attempt, including empty ones that are
     * rejected.
     */
    int vibrateDuration = 50;
    /**
     * Created in onCreate on the main thread, so runnables posted to it from any thread run on the
     * main looper.
     */
    Handler handlerWaitToSendPush;
    /**
     * Cleared by onMessageDelivered and set back to true once each 3-second push check finishes.
     */
    Boolean sendPushBool = true;
    /**
     * Set by sendMessage and cleared on failure, after the push check, or on the fourth blocked
     * back press; it also gates the fallback push.
     */
    Boolean disableBackBool = false;
    /**
     * Counts back presses blocked during the current send; reset to zero by each sendMessage.
     */
    int backPressCount = 0;

    private ListView chatList;
    private EditText messageBodyField;
    private ChatAdapter chatAdapter;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     */
    private SinchService.SinchServiceInterface sinchService;
    private ServiceConnection serviceConnection = new MyServiceConnectionChat();
    private ChatClientListener chatClientListener = new ChatClientListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.c_activity_chat);

        con = this;
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        handlerWaitToSendPush = new Handler();

        // The binder arrives asynchronously, so the Sinch listener is added in onServiceConnected
        // rather than here.
        bindService(new Intent(this, SinchService.class), serviceConnection, BIND_AUTO_CREATE);

        // SELLER_ID, BUYER_ID, THUMB_URL and CARD_TAGS are dereferenced below, so the launching
        // intent must supply them.
        Intent intent = getIntent();
        chatId = intent.getStringExtra("CHAT_ID");
        postId = intent.getStringExtra("POST_ID");
        seller = intent.getStringExtra("SELLER_ID");
        buyer = intent.getStringExtra("BUYER_ID");
        thumbUrl = intent.getStringExtra("THUMB_URL");
        cardTitle = intent.getStringExtra("CARD_TITLE");
        cardTitleWithAlias = intent.getStringExtra("CARD_TITLE_ALIAS");
        cardPrice = intent.getStringExtra("CARD_PRICE");
        cardTagsList = intent.getStringArrayListExtra("CARD_TAGS");

        if (seller.equals(currentUserId)) {
            recipient = buyer;
        } else if (buyer.equals(currentUserId)) {
            recipient = seller;
        }

        //clear notification badge if open/entering chat
        notifyChatObject = ParseObject.createWithoutData("Chats", chatId);
        // Only the current user's own notify flag is cleared; a user who is neither party saves
        // the pointer with no field changed.
        if (seller.matches(currentUserId)) {
            notifyChatObject.put("notify_seller", false);
        } else if (buyer.matches(currentUserId)) {
            notifyChatObject.put("notify_buyer", false);
        }
        notifyChatObject.saveInBackground();

        //toolbar
        tb = (Toolbar) findViewById(R.id.convoToolbar);
        setSupportActionBar(tb);

        ImageButton reportButton = (ImageButton) findViewById(R.id.convoButtonReport);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.reportUser(con, postId);
            }
        });

        toolbarThumb = (SimpleDraweeView) findViewById(R.id.convoImageThumb);
        toolbarTitle = (TextView) findViewById(R.id.convoTitle);
        toolbarPrice = (TextView) findViewById(R.id.convoPrice);
        tag1 = (TextView) findViewById(R.id.convoHashtags1);
        tag2 = (TextView) findViewById(R.id.convoHashtags2);
        tag3 = (TextView) findViewById(R.id.convoHashtags3);
        tag4 = (TextView) findViewById(R.id.convoHashtags4);

        toolbarThumb.setImageURI(Uri.parse(thumbUrl));
        toolbarTitle.setText(cardTitleWithAlias);
        toolbarPrice.setText(cardPrice);

        // With one or two tags, the second goes into tag3 rather than tag2. For example, ["a","b"]
        // puts "a" in tag1 and "b" in tag3, with tag2 and tag4 gone. With zero tags the loop never
        // runs and the layout's default visibility stays.
        if (cardTagsList.size() <= 2) {
            for (int t = 0; t < cardTagsList.size(); t++) {
                switch (t) {
                    case 0:
                        tag1.setText(cardTagsList.get(t));
                        tag1.setVisibility(View.VISIBLE);
                        tag2.setVisibility(View.GONE);
                        tag3.setVisibility(View.GONE);
                        tag4.setVisibility(View.GONE);
                        break;
                    case 1:
                        tag3.setText(cardTagsList.get(t));
                        tag3.setVisibility(View.VISIBLE);
                        tag2.setVisibility(View.GONE);
                        tag4.setVisibility(View.GONE);
                        break;
                }
            }
        } else {
            // Each index fills its own slot and hides every later one. For example, three tags
            // show tag1 to tag3 and hide tag4. Indexes past 3 match no case and are ignored.
            for (int t = 0; t < cardTagsList.size(); t++) {
                switch (t) {
                    case 0:
                        tag1.setText(cardTagsList.get(t));
                        tag1.setVisibility(View.VISIBLE);
                        tag2.setVisibility(View.GONE);
                        tag3.setVisibility(View.GONE);
                        tag4.setVisibility(View.GONE);
                        break;
                    case 1:
                        tag2.setText(cardTagsList.get(t));
                        tag2.setVisibility(View.VISIBLE);
                        tag3.setVisibility(View.GONE);
                        tag4.setVisibility(View.GONE);
                        break;
                    case 2:
                        tag3.setText(cardTagsList.get(t));
                        tag3.setVisibility(View.VISIBLE);
                        tag4.setVisibility(View.GONE);
                        break;
                    case 3:
                        tag4.setText(cardTagsList.get(t));
                        tag4.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        chatProgressBar = (ProgressBar) findViewById(R.id.chatProgress);
        noMessagesTextView = (TextView) findViewById(R.id.noMessagesTextView);
        noMessagesCarefulTextView = (TextView) findViewById(R.id.noChatMessagesCarefulTextView);

        //Chat message list
        chatList = (ListView) findViewById(R.id.listMessages);
        chatAdapter = new ChatAdapter(this);
        chatList.setAdapter(chatAdapter);
        // The query runs in the background, and its callback swaps the progress bar for the list
        // or for the empty-state texts.
        populateMessageHistory();

        //Chat message field and send button
        messageBodyField = (EditText) findViewById(R.id.messageBodyField);

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        //Hit 'send' button on device keyboard to send message
        messageBodyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false in every case leaves the keyboard's default handling of the
                // action in place.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                }
                return false;
            }
        });

    }

    public void onPause() {
        super.onPause();

        // Report dialogs held statically by MainActivity are dismissed when this screen pauses.
        if (MainActivity.reportAlert != null) {
            MainActivity.reportAlert.dismiss();
        }
        if (MainActivity.doneReportAlert != null) {
            MainActivity.doneReportAlert.dismiss();
        }
    }

    public void onResume() {
        super.onResume();

        // reportAlert is shown again on return while a report is still in progress.
        if (MainActivity.currentlyReportingBool) {
            MainActivity.reportAlert.show();
        }
    }

    public void onDestroy() {
        // The listener is removed before unbinding so no Sinch callbacks reach this destroyed
        // activity. sinchService is null when it never connected or has disconnected.
        if (sinchService != null) {
            sinchService.removeMessageClientListener(chatClientListener);
        }

        unbindService(serviceConnection);

        MainActivity.tabChatsButton.setClickable(false);
        MainActivity.refreshTab(1);
        super.onDestroy();
    }


    //keep count of taps out of chat mechanism
    public void onBackPressed() {
        // While a send is pending, back is swallowed. Presses 1 to 3 show "still sending", the
        // fourth shows the connectivity hint and unlocks back, and the fifth leaves. Each toast
        // cancels the previous one so they don't queue up.
        if (disableBackBool) {
            if (toastObj != null) {
                toastObj.cancel();
            }
            backPressCount++;
            if (backPressCount <= 3) {
                toastObj = Toast.makeText(this, "Message still sending...", Toast.LENGTH_LONG);
            } else {
                toastObj = Toast.makeText(this, "Did you lose internet connectivity?", Toast.LENGTH_LONG);
                disableBackBool = false;
            }
            toastObj.show();
        } else {
            super.onBackPressed();
        }
    }

    private class MyServiceConnectionChat implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Registering here means incoming, sent and delivery callbacks only start once the
            // service is bound.
            sinchService = (SinchService.SinchServiceInterface) iBinder;
            sinchService.addMessageClientListener(chatClientListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            sinchService = null;
        }
    }

    private class ChatClientListener implements MessageClientListener {

        @Override
        public void onMessageFailed(MessageClient client, Message message, MessageFailureInfo failureInfo) {

            // Clearing disableBackBool unlocks back and makes a pending 3-second check skip the
            // Parse push.
            Toast.makeText(ChatActivity.this, "Message failed to send.", Toast.LENGTH_LONG).show();
            disableBackBool = false;

        }

        @Override
        public void onIncomingMessage(MessageClient client, Message message) {

            // The service's listener sees messages for every chat, so only those whose CHAT_ID
            // header equals this screen's chatId are shown.
            if (message.getHeaders().get("CHAT_ID") != null && message.getHeaders().get("CHAT_ID").equals(chatId)) {

                WritableMessage writableMessage = new WritableMessage(message.getRecipientIds().get(0), message.getTextBody());
                // Shown as incoming with Sinch's timestamp rather than the device clock.
                chatAdapter.addMessage(writableMessage, ChatAdapter.DIRECTION_INCOMING, message.getTimestamp());

                //if incoming message is from other user while chat view is open, update chat object notifications
                notifyChatObject = ParseObject.createWithoutData("Chats", chatId);
                // The other party's sendMessage sets this user's notify flag to true, so it is
                // cleared again while the chat is open.
                if (seller.matches(currentUserId)) {
                    notifyChatObject.put("notify_seller", false);
                } else if (buyer.matches(currentUserId)) {
                    notifyChatObject.put("notify_buyer", false);
                }
                notifyChatObject.saveInBackground();
            }

        }

        @Override
        public void onMessageSent(MessageClient client, final Message message, String recipientId) {

            //IMPORTANT. Saves message objects to ChatLog
            //and sends ParsePush notifications to recipient(s)
            parseMessage = new ParseObject("ChatLog");
            // Each sent message becomes one ChatLog row with chat and user pointers, the body and
            // the Sinch message id, which populateMessageHistory reads back later.
            parseMessage.setACL(MainActivity.pACL);
            parseMessage.put("chatId", ParseObject.createWithoutData("Chats", chatId));
            parseMessage.put("sender", ParseObject.createWithoutData("_User", currentUserId));
            parseMessage.put("recipient", ParseObject.createWithoutData("_User", message.getRecipientIds().get(0)));
            parseMessage.put("message", message.getTextBody());
            parseMessage.put("sinchId", message.getMessageId());
            parseMessage.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The delivery check is scheduled only after the log row saves; if the save
                    // fails no push is ever considered.
                    if (e == null) {

                        //wait to send parse push notification so timeout occurs,
                        //therefore sinch push will be sent first if user is online
                        //otherwise parse push sent if user is offline

                        Tasks.executeInBackground(getApplicationContext(), new BackgroundWork<String>() {
                            @Override
                            public String doInBackground() throws Exception {

                                // The background task only posts the runnable and returns null at
                                // once; the check itself runs on the main thread 3000 ms later.
                                handlerWaitToSendPush.postDelayed(new Runnable() {
                                    public void run() {

                                        // If delivery arrived within 3 s, sendPushBool is false
                                        // and no push goes out. If Sinch reported failure,
                                        // disableBackBool is false and no push goes out. Only when
                                        // neither happened is the Parse push sent.
                                        if (sendPushBool & disableBackBool) {
                                            sendParsePush(message.getTextBody());
                                        }
                                        // Both flags are reset here so the next message starts
                                        // with a push allowed and back unlocked.
                                        sendPushBool = true;
                                        disableBackBool = false;

                                    }
                                }, 3000);

                                return null;
                            }

                            ;
                        }, new Completion<String>() {
                            @Override
                            public void onSuccess(Context context, String result) {

                            }

                            @Override
                            public void onError(Context context, Exception e) {

                            }
                        });

                    } else {
                        // Unlocks back since no push check will follow this failure.
                        Toast.makeText(ChatActivity.this, "Message failed to send. Check your Internet connection.", Toast.LENGTH_LONG).show();
                        disableBackBool = false;
                    }
                }
            });
        }

        @Override
        public void onMessageDelivered(MessageClient client, MessageDeliveryInfo deliveryInfo) {
            // Marks the message as delivered so the pending 3-second check skips the Parse push.
            sendPushBool = false;
        }

        @Override
        public void onShouldSendPushData(MessageClient client, Message message, List<PushPair> pushPairs) {
            // nothing here yet
        }

    }

    private void populateMessageHistory() {
        // Pointers for both parties, so sender and recipient are each limited to this pair.
        ParseObject[] userIds = {ParseObject.createWithoutData("_User", currentUserId), ParseObject.createWithoutData("_User", recipient)};
        ParseQuery<ParseObject> queryPopulate = ParseQuery.getQuery("ChatLog");
        // Ascending order with this limit loads the earliest 250 matching rows.
        queryPopulate.setLimit(250);
        queryPopulate.whereContainedIn("chatId", Arrays.asList(ParseObject.createWithoutData("Chats", chatId)));
        queryPopulate.whereContainedIn("sender", Arrays.asList(userIds));
        queryPopulate.whereContainedIn("recipient", Arrays.asList(userIds));
        queryPopulate.orderByAscending("createdAt");
        queryPopulate.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> messageList, ParseException e) {
                if (e == null) {

                    if (messageList.size() != 0) {

                        for (int i = 0; i < messageList.size(); i++) {

                            // Rows sent by the current user are drawn as outgoing and rows sent by
                            // the recipient as incoming, each with the row's server creation time.
                            if (messageList.get(i).getParseObject("sender").getObjectId().equals(currentUserId)) {
                                WritableMessage newMessage = new WritableMessage(recipient, messageList.get(i).get("message").toString());
                                chatAdapter.addMessage(newMessage, ChatAdapter.DIRECTION_OUTGOING, messageList.get(i).getCreatedAt());
                            }
                            if (messageList.get(i).getParseObject("sender").getObjectId().equals(recipient)) {
                                WritableMessage newMessage = new WritableMessage(currentUserId, messageList.get(i).get("message").toString());
                                chatAdapter.addMessage(newMessage, ChatAdapter.DIRECTION_INCOMING, messageList.get(i).getCreatedAt());
                            }
                        }

                        // At least one row was found, so the list replaces the progress bar and
                        // the empty-state texts.
                        chatProgressBar.setVisibility(View.GONE);
                        chatList.setVisibility(View.VISIBLE);
                        noMessagesTextView.setVisibility(View.GONE);
                        noMessagesCarefulTextView.setVisibility(View.GONE);
                    } else {
                        // No history was found: hide the list and show both empty-state texts.
                        chatProgressBar.setVisibility(View.GONE);
                        chatList.setVisibility(View.GONE);
                        noMessagesTextView.setVisibility(View.VISIBLE);
                        noMessagesCarefulTextView.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
    }

    private void sendMessage() {
        vibrator.vibrate(vibrateDuration);
        // Trimming means input made only of whitespace counts as empty and is rejected with a
        // toast.
        messageBody = messageBodyField.getText().toString().trim();
        if (messageBody.isEmpty()) {
            if (toastObj != null) {
                toastObj.cancel();
            }
            toastObj = Toast.makeText(this, "Please enter a message", Toast.LENGTH_LONG);
            toastObj.show();
            return;
        }

        // The empty-state texts are hidden now because a message is about to be on screen.
        chatList.setVisibility(View.VISIBLE);
        noMessagesTextView.setVisibility(View.GONE);
        noMessagesCarefulTextView.setVisibility(View.GONE);

        WritableMessage sentMessage = new WritableMessage(recipient, messageBody);
        // The message is shown at once with the device time, before either server call runs.
        chatAdapter.addMessage(sentMessage, ChatAdapter.DIRECTION_OUTGOING, new Date(System.currentTimeMillis()));

        backPressCount = 0;
        // Locks back until the send outcome or the push check clears it.
        disableBackBool = true;


        //BEFORE SENDING OBJECT TO SINCH, UPDATE CHAT OBJECT TO SHOW IN RECIPIENT'S UI
        updateChatObject = ParseObject.createWithoutData("Chats", chatId);
        // Both show flags are set so the chat appears for both parties, and the notify flag of the
        // other party alone is raised.
        updateChatObject.put("show_seller", true);
        updateChatObject.put("show_buyer", true);
        if (seller.matches(currentUserId)) {
            updateChatObject.put("notify_buyer", true);
        } else if (buyer.matches(currentUserId)) {
            updateChatObject.put("notify_seller", true);
        }
        // The device time is stored in a field the app writes itself, next to Parse's own
        // updatedAt.
        updateChatObject.put("manualUpdatedAt", new Date(System.currentTimeMillis()));
        // The body is copied into a final local because the callback runs later, after the field
        // is cleared and possibly after another send changes messageBody.
        final String sentBody = messageBody;
        updateChatObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Sinch is called only when the Chats row saved without error, so the recipient's
                // list already shows the chat when the message arrives.
                if (e == null) {

                    //ONLY SEND MESSAGES AFTER CHAT OBJECT IS SUCCESSFULLY UPDATED
                    sinchService.sendMessage(recipient, sentBody, chatId, MainActivity.currentUserAlias);

                }
            }
        });

        // The input is cleared right away, not after the save completes.
        messageBodyField.setText("");
    }

    //method to send Parse Push
    public void sendParsePush(String mes) {
        // Targets every installation whose user pointer is the recipient, so each of their
        // registered devices can get the push.
        ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
        pushQuery.whereEqualTo("user", ParseObject.createWithoutData("_User", recipient));
        JSONObject pushData = new JSONObject();
        try {
            // The title joins the sender's alias and the card title; for example alias "A" and
            // title "B" give "A | B".
            pushData.put("title", MainActivity.currentUserAlias + " | " + cardTitle);
            pushData.put("alert", mes);
        } catch (JSONException e) {
        }

        ParsePush push = new ParsePush();
        push.setQuery(pushQuery);
        push.setData(pushData);
        // The send result is not acted on; any error is dropped.
        push.sendInBackground(new SendCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
    }

}
