/*
 * Robolectric tests of chats between a buyer and a seller, run against the Parse server and driven
 * through the app's screens with Host. Setup creates both users and the seller's bike post at a
 * random place; each test then adds rows as needed and logs the buyer in through LoginActivity.
 * The tests open chats from post cards, use the chats tab's search, toggles and undoable delete,
 * exchange and store messages between two chat screens, and check how incoming messages are
 * signalled on the main screen.
 */
package com.tornerix.tiik.chats;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sinch.android.rtc.messaging.WritableMessage;
import com.tornerix.tiik.Host;
import com.tornerix.tiik.R;
import com.tornerix.tiik.main.MainActivity;
import com.tornerix.tiik.posts.CardsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    /**
     * A fresh random point per test instance, so posts left by other tests are not nearby.
     */
    double[] place = Host.randomPlace();
    ParseUser alice, sally;
    ParseObject bike;

    /**
     * Order matters: each newUser logs the previous user out and signs the new one in, so the bike
     * belongs to the seller, who stays the current user after setup.
     */
    @Before
    public void sallySellsABikeNearAlice() throws Exception {
        alice = Host.newUser("Alice");
        sally = Host.newUser("Sally");
        bike = Host.newPost("BIKE", 40, MainActivity.vehiclesTransportInt, place[0], place[1], "Leeds", "LS1", "BIKE", "RED");
    }

    static ListView messages(ChatActivity chat) {
        return (ListView) chat.findViewById(R.id.listMessages);
    }

    /**
     * Each adapter item pairs a message with its direction; a wrong direction fails the test,
     * otherwise the text body is returned.
     */
    static String message(ChatActivity chat, int i, int direction) {
        @SuppressWarnings("unchecked")
        Pair<WritableMessage, Integer> item = (Pair<WritableMessage, Integer>) messages(chat).getAdapter().getItem(i);
        assertEquals(direction, (int) item.second);
        return item.first.getTextBody();
    }

    static void send(ChatActivity chat, String text) {
        EditText field = (EditText) chat.findViewById(R.id.messageBodyField);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /**
     * Looks only at direct children of the frame; null means no snackbar is attached.
     */
    static String snackbarText(ViewGroup frame) {
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof Snackbar) {
                return Host.text(frame.getChildAt(i), com.nispok.snackbar.R.id.sb__text);
            }
        }
        return null;
    }

    @Test
    public void chatButtonOnAPostStartsTheChatAndOpensItsScreen() throws Exception {
        // A second seller post 0.01 degrees further north, so the posts tab shows two cards.
        Host.newPost("KITE", 9, MainActivity.vehiclesTransportInt, place[0] + 0.01, place[1], "Leeds", "LS1", "KITE");
        Host.login(alice, place[0], place[1]);
        // A second card's chat button before the first chat is saved: each card opens its own chat
        Host.card(MainActivity.postsRecyclerView, 0).findViewById(R.id.buttonChat).performClick();
        Host.card(MainActivity.postsRecyclerView, 1).findViewById(R.id.buttonChat).performClick();
        // startRequestedActivity takes the requests in the order made, skipping other activities.
        List<ChatActivity> opened = asList(Host.startRequestedActivity(ChatActivity.class).get(), Host.startRequestedActivity(ChatActivity.class).get());
        for (ChatActivity screen : opened) {
            // Each screen's CHAT_ID must be the chat saved for its own POST_ID, so the two clicks
            // neither swapped nor shared a chat.
            ParseObject post = ParseObject.createWithoutData("Posts", screen.getIntent().getStringExtra("POST_ID"));
            assertEquals(ParseQuery.getQuery("Chats").whereEqualTo("postId", post).getFirst().getObjectId(), screen.getIntent().getStringExtra("CHAT_ID"));
        }
        // Picks the bike's screen whichever card came first.
        ChatActivity chat = opened.get(bike.getObjectId().equals(opened.get(0).getIntent().getStringExtra("POST_ID")) ? 0 : 1);

        // The chat stores the post owner as seller and the logged-in user as buyer, and is visible
        // to the buyer.
        ParseObject saved = ParseQuery.getQuery("Chats").whereEqualTo("postId", bike).getFirst();
        assertEquals(sally.getObjectId(), saved.getParseObject("seller").getObjectId());
        assertEquals(alice.getObjectId(), saved.getParseObject("buyer").getObjectId());
        assertTrue(saved.getBoolean("show_buyer"));
        assertEquals(saved.getObjectId(), chat.getIntent().getStringExtra("CHAT_ID"));
        // The header repeats the post: title, price after MainActivity.currencySymbol, and RED,
        // the bike's second tag.
        assertEquals("BIKE", Host.text(chat.getWindow().getDecorView(), R.id.convoTitle));
        assertEquals(MainActivity.currencySymbol + "40", Host.text(chat.getWindow().getDecorView(), R.id.convoPrice));
        assertEquals("RED", Host.text(chat.getWindow().getDecorView(), R.id.convoHashtags3));
        // A new chat has no history, so the empty-state text appears once the history query
        // answers.
        Host.waitFor("the empty history", () -> chat.findViewById(R.id.noMessagesTextView).getVisibility() == View.VISIBLE);

        // A chat screen closed before the messaging service connects
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), SinchService.class));
        // Binding now fails, so this screen is destroyed with no service connected; the test
        // passes if that throws nothing.
        Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().destroy();
    }

    @Test
    public void chatsTabListsTheChatWithAliasDotAndTimeTogglesAndDeleteHidesIt() throws Exception {
        // newUser makes this third user current, so the two posts below are that user's.
        ParseUser bea = Host.newUser("Bea");
        ParseObject kite = Host.newPost("KITE", 9, MainActivity.vehiclesTransportInt, place[0], place[1], "Leeds", "LS1", "KITE");
        ParseObject gone = Host.newPost("GONE", 1, MainActivity.vehiclesTransportInt, place[0], place[1], "Leeds", "LS1", "GONE");
        // The bike chat and the chat on the post deleted below have a pending buyer notification;
        // the kite chat has none.
        ParseObject kiteChat = Host.newChat(kite, bea, alice, false);
        ParseObject chat = Host.newChat(bike, sally, alice, true);
        Host.newChat(gone, bea, alice, true);
        gone.delete();
        Host.login(alice, place[0], place[1]);
        MainActivity.tabChatsButton.performClick();
        Host.waitFor("the chats", Host::settled);
        // The chat whose post is gone shifts no other card's data
        assertEquals(asList("BIKE", "KITE"), Host.titles(MainActivity.chatsCards));
        View card = Host.card(MainActivity.chatsRecyclerView, 0);
        // Each title is the other party's alias, a bar and the post title; the bike chat's
        // notify_buyer shows the dot.
        assertEquals("Sally | BIKE", Host.text(card, R.id.txtTitle));
        assertEquals(View.VISIBLE, card.findViewById(R.id.chatNotification).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.txtCardTimestamp).getVisibility());
        assertEquals("Bea | KITE", Host.text(Host.card(MainActivity.chatsRecyclerView, 1), R.id.txtTitle));

        // searchButton takes the query text; a term matching nothing empties the list.
        MainActivity.searchButton.setText("zzz");
        MainActivity.searchButton.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor("the search", Host::settled);
        assertTrue(MainActivity.chatsCards.isEmpty());
        // A search lists the matching chat with its own alias, dot, time and chat
        MainActivity.searchButton.setText("kit");
        MainActivity.searchButton.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor("the search", Host::settled);
        assertEquals(asList("KITE"), Host.titles(MainActivity.chatsCards));
        card = Host.card(MainActivity.chatsRecyclerView, 0);
        assertEquals("Bea | KITE", Host.text(card, R.id.txtTitle));
        // No dot, since the kite chat was saved with notify_buyer false, and the card's time is
        // that chat's manualUpdatedAt.
        assertEquals(View.GONE, card.findViewById(R.id.chatNotification).getVisibility());
        assertEquals(kiteChat.getDate("manualUpdatedAt"), MainActivity.chatsCards.get(0).lastMessageDate);
        card.findViewById(R.id.buttonChat).performClick();
        assertEquals(kiteChat.getObjectId(), Host.startRequestedActivity(ChatActivity.class).get().getIntent().getStringExtra("CHAT_ID"));
        MainActivity.searchButton.setText("bik");
        MainActivity.searchButton.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor("the search", Host::settled);
        assertEquals(asList("BIKE"), Host.titles(MainActivity.chatsCards));

        // Selling only: the buyer sells nothing here, so the list is empty and the empty text
        // shows; with both toggles on, both chats return.
        MainActivity.togSellingChat.setChecked(true);
        Host.waitFor("selling chats", Host::settled);
        assertTrue(MainActivity.chatsCards.isEmpty());
        assertEquals(View.VISIBLE, MainActivity.noChatsText.getVisibility());
        MainActivity.togBuyingChat.setChecked(true);
        Host.waitFor("buying chats", Host::settled);
        assertEquals(asList("BIKE", "KITE"), Host.titles(MainActivity.chatsCards));

        // UNDO keeps the card and the row, and the tab's controls work again
        Host.choose(Host.card(MainActivity.chatsRecyclerView, 0).findViewById(R.id.cardContextMenu), R.string.cardContextDeleteStrRes);
        Host.snackbarShown();
        // Tapping the action before the snackbar times out undoes the delete, so show_buyer stays
        // true on the server.
        SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        Host.snackbarTimesOut();
        assertEquals(asList("BIKE", "KITE"), Host.titles(MainActivity.chatsCards));
        assertTrue(MainActivity.togBuyingChat.isClickable() && MainActivity.togSellingChat.isClickable());
        assertTrue(MainActivity.tabChatsButton.isClickable() && Host.settled());
        assertTrue(ParseQuery.getQuery("Chats").get(chat.getObjectId()).getBoolean("show_buyer"));

        // Without undo the timeout hides the chat for the buyer by clearing show_buyer instead of
        // deleting the row, and the refreshed list drops it.
        Host.choose(Host.card(MainActivity.chatsRecyclerView, 0).findViewById(R.id.cardContextMenu), R.string.cardContextDeleteStrRes);
        assertEquals("BIKE was removed from Chats.", Host.snackbarShown());
        Host.snackbarTimesOut();
        Host.waitFor("the chat hidden", () -> !ParseQuery.getQuery("Chats").get(chat.getObjectId()).getBoolean("show_buyer"));
        Host.waitFor("the chats", Host::settled);
        assertEquals(asList("KITE"), Host.titles(MainActivity.chatsCards));
    }

    @Test
    public void chatScreensExchangeMessagesSaveThemAndShowTheHistory() throws Exception {
        ParseObject chat = Host.newChat(bike, sally, alice, false);
        // Sally's side: her messaging service and her chat screen
        Host.startService(new Intent(Host.app(), SinchService.class));
        // A plain activity is placed in CardsAdapter.mContext before the static openConversation
        // call, which opens the seller's chat screen without a main screen.
        CardsAdapter.mContext = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        CardsAdapter.openConversation(chat.getObjectId(), bike.getObjectId(), sally.getObjectId(), alice.getObjectId(),
                bike.getParseFile("thumb").getUrl(), "BIKE", "Alice | BIKE", "40", bike.<String>getList("tags"));
        ChatActivity sallyChat = Host.startRequestedActivity(ChatActivity.class).get();

        // Logging in makes the buyer current and starts the buyer's own messaging service, so the
        // two screens talk through separate clients.
        Host.login(alice, place[0], place[1]);
        // The bike card's chat button reuses the existing chat instead of saving another.
        Host.card(MainActivity.postsRecyclerView, 0).findViewById(R.id.buttonChat).performClick();
        ChatActivity aliceChat = Host.startRequestedActivity(ChatActivity.class).get();
        assertEquals(chat.getObjectId(), aliceChat.getIntent().getStringExtra("CHAT_ID"));

        // Whitespace only is refused with a toast and adds nothing.
        send(aliceChat, "   ");
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        assertEquals(0, messages(aliceChat).getAdapter().getCount());

        send(aliceChat, "Is it still for sale?");
        // The same text is incoming on the seller's screen and outgoing on the buyer's, and one
        // ChatLog row records sender and recipient.
        Host.waitFor("Sally's screen gets it", () -> messages(sallyChat).getAdapter().getCount() == 1);
        assertEquals("Is it still for sale?", message(sallyChat, 0, ChatAdapter.DIRECTION_INCOMING));
        assertEquals("Is it still for sale?", message(aliceChat, 0, ChatAdapter.DIRECTION_OUTGOING));
        Host.waitFor("the ChatLog row", () -> Host.count("ChatLog", "chatId", chat) == 1);
        ParseObject log = ParseQuery.getQuery("ChatLog").whereEqualTo("chatId", chat).getFirst();
        assertEquals(alice.getObjectId(), log.getParseObject("sender").getObjectId());
        assertEquals(sally.getObjectId(), log.getParseObject("recipient").getObjectId());

        // Delivered, so the delayed push check (run through NanoTasks) sends nothing and frees back
        assertFalse(aliceChat.sendPushBool);
        // Each round moves the looper's clock 500 ms, so the check posted 3 s after the send runs
        // within about six rounds.
        Host.waitFor("the push check 3 s later", () -> {
            Host.advance(500);
            return aliceChat.sendPushBool;
        });
        assertFalse(aliceChat.disableBackBool);

        // Two sends before the first save answers: each goes out with its own text
        send(sallyChat, "Yes it is");
        send(sallyChat, "Collection only");
        // The buyer's list then holds three: the buyer's own message at 0 and the two replies at 1
        // and 2, in send order.
        Host.waitFor("Alice's screen gets both", () -> messages(aliceChat).getAdapter().getCount() == 3);
        assertEquals("Yes it is", message(aliceChat, 1, ChatAdapter.DIRECTION_INCOMING));
        assertEquals("Collection only", message(aliceChat, 2, ChatAdapter.DIRECTION_INCOMING));

        // Laying the list out at 480 by 800 creates row views, so the second row can be
        // long-pressed to copy its text.
        ListView list = messages(aliceChat);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(1).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) aliceChat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Yes it is", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // All three rows must be saved before reopening, since the reopened screen must find three
        // messages.
        Host.waitFor("the three ChatLog rows", () -> Host.count("ChatLog", "chatId", chat) == 3);
        // A fresh screen with the same intent rebuilds the history with each message's direction
        // from the buyer's side.
        ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class, aliceChat.getIntent()).setup().get();
        Host.waitFor("the history", () -> messages(reopened).getAdapter().getCount() == 3);
        assertEquals("Is it still for sale?", message(reopened, 0, ChatAdapter.DIRECTION_OUTGOING));
        assertEquals("Yes it is", message(reopened, 1, ChatAdapter.DIRECTION_INCOMING));
        assertEquals("Collection only", message(reopened, 2, ChatAdapter.DIRECTION_INCOMING));

        reopened.findViewById(R.id.convoButtonReport).performClick();
        assertTrue(MainActivity.reportAlert.isShowing());
    }

    @Test
    public void messageOnTheMainScreenShowsTheRedDotOrASnackbar() throws Exception {
        // Started while the seller is current, so this binder sends as the seller; the buyer logs
        // in afterwards with a separate client.
        SinchService.SinchServiceInterface sallyMessages = Host.startService(new Intent(Host.app(), SinchService.class));
        MainActivity main = Host.login(alice, place[0], place[1]).get();

        // The snackbar text is the sender alias, a bar and the message text.
        sallyMessages.sendMessage(alice.getObjectId(), "Still for sale?", "chat", "Sally");
        // On the posts tab an incoming message raises the tabNotification dot and a snackbar in
        // the posts frame.
        Host.waitFor("the red dot", () -> main.findViewById(R.id.tabNotification).getVisibility() == View.VISIBLE);
        assertEquals("Sally | Still for sale?", snackbarText((ViewGroup) main.findViewById(R.id.postsFrameLayout)));

        // With the chats tab open the dot is cleared, and a new message shows only a snackbar in
        // the chats frame.
        MainActivity.tabChatsButton.performClick();
        Host.waitFor("the chats", Host::settled);
        assertEquals(View.GONE, main.findViewById(R.id.tabNotification).getVisibility());
        sallyMessages.sendMessage(alice.getObjectId(), "Hello?", "chat", "Sally");
        Host.waitFor("the snackbar", () -> "Sally | Hello?".equals(snackbarText((ViewGroup) main.findViewById(R.id.chatsFrameLayout))));
        assertEquals(View.GONE, main.findViewById(R.id.tabNotification).getVisibility());
    }
}
