/*
 * Robolectric tests for favouriting posts and for the two views of the Favourites tab, My
 * Favourites and My Posts. Before each test a seller adds one bike at a random place and a fresh
 * account logs in there. Removing a card from the Favourites tab hides it at once, but the server
 * row is deleted only after the snackbar times out, and pressing UNDO keeps the row. Unfavouriting
 * from the Posts tab deletes the row with no snackbar step. Deleting one of the user's own posts
 * also deletes the chats that point to it.
 */
package com.tornerix.tiik.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.nispok.snackbar.SnackbarManager;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.tornerix.tiik.Host;
import com.tornerix.tiik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    double[] place = Host.randomPlace();
    ParseObject bike;
    MainActivity main;

    @Before
    public void anotherUsersPostNearby() throws Exception {
        Host.newUser("Seller");
        bike = Host.newPost("BIKE", 40, MainActivity.vehiclesTransportInt, place[0], place[1], "Leeds", "LS1", "BIKE");
        main = Host.login(Host.uniqueName("fav") + "@gmail.com", place[0], place[1]).get();
        MainActivity.aliasAlert.dismiss();
    }

    /**
     * Taps the heart on the first posts card, waits until the bike's id is in favouritePostIdArr,
     * then opens the Favourites tab on My Favourites and waits until Host.settled holds.
     */
    void favouriteTheBike() throws Exception {
        Host.card(MainActivity.postsRecyclerView, 0).findViewById(R.id.buttonFavourite).performClick();
        Host.waitFor("the favourite", () -> MainActivity.favouritePostIdArr.contains(bike.getObjectId()));
        MainActivity.tabFavouritesButton.performClick();
        MainActivity.togFavouriteMyFavs.setChecked(true);
        Host.waitFor("My Favourites", Host::settled);
    }

    @Test
    public void favouriteShowsInMyFavouritesAndRemovingItGoesThroughTheSnackbar() throws Exception {
        favouriteTheBike();
        assertEquals(1, Host.count("Favourites", "postId", bike));
        assertEquals(asList("BIKE"), Host.titles(MainActivity.favouritesCards));

        Host.card(MainActivity.favouritesRecyclerView, 0).findViewById(R.id.buttonFavourite).performClick();
        // The card leaves the list at once, but the Favourites row stays until the snackbar times
        // out.
        assertEquals("BIKE was removed from Favourites.", Host.snackbarShown());
        assertTrue(MainActivity.favouritesCards.isEmpty());
        assertEquals(1, Host.count("Favourites", "postId", bike));

        Host.snackbarTimesOut();
        Host.waitFor("the favourite deleted", () -> Host.count("Favourites", "postId", bike) == 0);
    }

    @Test
    public void undoKeepsTheFavouriteAndThePostsTabUnfavouritesAtOnce() throws Exception {
        favouriteTheBike();
        Host.card(MainActivity.favouritesRecyclerView, 0).findViewById(R.id.buttonFavourite).performClick();
        Host.snackbarShown();
        // sb__action is the snackbar's action view, and clicking it acts as UNDO.
        SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        Host.snackbarTimesOut();
        assertEquals(asList("BIKE"), Host.titles(MainActivity.favouritesCards));
        assertEquals(1, Host.count("Favourites", "postId", bike));
        // The tab's controls work again after UNDO
        assertTrue(MainActivity.togFavouriteMyPosts.isClickable() && Host.settled());

        // On the Posts tab no snackbar is involved, and the row is deleted without calling
        // snackbarTimesOut.
        MainActivity.tabPostsButton.performClick();
        Host.card(MainActivity.postsRecyclerView, 0).findViewById(R.id.buttonFavourite).performClick();
        Host.waitFor("the favourite deleted", () -> Host.count("Favourites", "postId", bike) == 0);
    }

    @Test
    public void myPostsDeleteRemovesThePostAndItsChatsAfterTheSnackbar() throws Exception {
        // Made while the test user is logged in, so it appears under My Posts.
        ParseObject mine = Host.newPost("MINE", 5, MainActivity.furnitureHomeInt, place[0], place[1], "Leeds", "LS2", "OWN");
        ParseObject chat = new ParseObject("Chats");
        chat.put("postId", mine);
        chat.put("seller", ParseUser.getCurrentUser());
        // The seller of the bike is used as the buyer in this chat.
        chat.put("buyer", ParseObject.createWithoutData("_User", bike.getParseUser("userId").getObjectId()));
        chat.save();
        MainActivity.tabFavouritesButton.performClick();
        MainActivity.togFavouriteMyPosts.setChecked(true);
        Host.waitFor("My Posts", Host::settled);
        assertEquals(asList("MINE"), Host.titles(MainActivity.favouritesCards));
        View card = Host.card(MainActivity.favouritesRecyclerView, 0);
        // Cards for the user's own posts show Edit and hide the favourite button.
        assertEquals(View.VISIBLE, card.findViewById(R.id.buttonEdit).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.buttonFavourite).getVisibility());

        Host.choose(card.findViewById(R.id.cardContextMenu), R.string.cardContextDeleteStrRes);
        assertEquals("MINE was removed from My Posts.", Host.snackbarShown());
        Host.snackbarTimesOut();
        // Both the post and the chat that points to it must be gone.
        Host.waitFor("the post and its chat deleted",
                () -> Host.count("Posts", "objectId", mine.getObjectId()) == 0 && Host.count("Chats", "postId", mine) == 0);
        Host.waitFor("My Posts", Host::settled);
        assertTrue(MainActivity.favouritesCards.isEmpty());
    }
}
