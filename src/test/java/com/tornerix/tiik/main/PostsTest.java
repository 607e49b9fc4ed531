/*
 * Robolectric checks of the Posts tab on the main screen, all driven through Host. Each test
 * starts from its own random place. Another user's four posts lie due north of that place at 0.5,
 * 2, 4 and 10 miles, and the logged-in buyer's own post sits on the place itself. The tests work
 * the distance, sort and category menus, the search field, tag clicks and back presses. After each
 * one they wait until Host reports the screen settled, then read the card titles from
 * MainActivity's static lists. The buyer's post is absent from every list checked, and the default
 * view keeps posts within 5 miles, nearest first.
 */
package com.tornerix.tiik.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.tornerix.tiik.Host;
import com.tornerix.tiik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostsTest {
    /**
     * Each test instance gets its own place, and every post and the login are set relative to it.
     */
    double[] place = Host.randomPlace();
    MainActivity main;

    /**
     * Only latitude moves, at 69.05 miles per degree, so 4 miles north adds about 0.058 degrees
     * and the longitude stays place[1].
     */
    static double north(double[] place, double miles) {
        return place[0] + miles / 69.05;
    }

    /** Another user's posts at 0.5, 2, 4 and 10 miles north; then this user logs in and posts one too. */
    @Before
    public void postsOfAnotherUserNearby() throws Exception {
        // The seller posts before the buyer logs in, so the buyer's first load of the Posts tab
        // already holds these posts; the first test reads it without waiting.
        Host.newUser("Seller");
        Host.newPost("BIKE", 40, MainActivity.vehiclesTransportInt, north(place, 0.5), place[1], "Leeds", "LS1", "BIKE", "RED");
        // The postcode is blank here, so this card's postcode view shows the locality "Leeds"
        // instead, as the first test checks.
        Host.newPost("LAMP", 10, MainActivity.furnitureHomeInt, north(place, 2), place[1], "Leeds", " ", "LIGHT");
        Host.newPost("SOFA", 100, MainActivity.furnitureHomeInt, north(place, 4), place[1], "Leeds", "LS3", "RED", "SEAT");
        Host.newPost("DESK", 60, MainActivity.furnitureHomeInt, north(place, 10), place[1], "Leeds", "LS9", "WOOD");
        main = Host.login(Host.uniqueName("buyer") + "@gmail.com", place[0], place[1]).get();
        // The buyer posts at distance zero, yet no list below contains MINE, so the user's own
        // posts stay off the Posts tab.
        Host.newPost("MINE", 5, MainActivity.furnitureHomeInt, place[0], place[1], "Leeds", "LS2", "OWN");
    }

    void waitForPosts() {
        Host.waitFor("the posts", Host::settled);
    }

    @Test
    public void postsTabShowsOthersPostsWithinFiveMilesByDistance() {
        // The default radius is 5 miles, nearest first: 0.5, 2 and 4 miles pass, and DESK at 10
        // miles does not.
        assertEquals(asList("BIKE", "LAMP", "SOFA"), Host.titles(MainActivity.postsCards));
        View card = Host.card(MainActivity.postsRecyclerView, 0);
        assertEquals("BIKE", Host.text(card, R.id.txtTitle));
        assertEquals(MainActivity.currencySymbol + "40", Host.text(card, R.id.txtPrice));
        assertEquals("LS1", Host.text(card, R.id.cardPostcode));
        assertEquals("Leeds", Host.text(Host.card(MainActivity.postsRecyclerView, 1), R.id.cardPostcode));

        // No post has the video gaming category, so the list empties and the empty-state text
        // names the current radius.
        Host.choose(MainActivity.categoryAnchor, R.string.catVideoGamingStrRes);
        waitForPosts();
        assertTrue(MainActivity.postsCards.isEmpty());
        assertEquals(View.VISIBLE, MainActivity.noPostsText.getVisibility());
        assertEquals("No Posts within 5 Miles\u2026", MainActivity.noPostsText.getText().toString());
    }

    @Test
    public void distanceSortAndCategoryMenusChangeThePosts() {
        // A 20-mile radius takes in DESK at 10 miles, still in distance order.
        Host.choose(MainActivity.menuDistanceFromButton, R.string.searchDistance20Mile);
        waitForPosts();
        assertEquals(asList("BIKE", "LAMP", "SOFA", "DESK"), Host.titles(MainActivity.postsCards));

        Host.choose(MainActivity.menuSortButton, R.string.searchSortPriceAscending);
        waitForPosts();
        // The posts come by price, ascending: LAMP 10, BIKE 40, DESK 60, SOFA 100.
        assertEquals(asList("LAMP", "BIKE", "DESK", "SOFA"), Host.titles(MainActivity.postsCards));

        Host.choose(MainActivity.menuSortButton, R.string.searchSortLatest);
        waitForPosts();
        // Newest comes first, the reverse of the order the setup created them in.
        assertEquals(asList("DESK", "SOFA", "LAMP", "BIKE"), Host.titles(MainActivity.postsCards));

        Host.choose(MainActivity.categoryAnchor, R.string.catFurnitureHomeStrRes);
        waitForPosts();
        // The furniture category drops BIKE while the latest-first sort stays in force, and the
        // search hint shows the category name cut short with an ellipsis.
        assertEquals(asList("DESK", "SOFA", "LAMP"), Host.titles(MainActivity.postsCards));
        assertEquals("Search Furniture &\u2026", MainActivity.searchButton.getHint().toString());

        // Two menu choices are made before a single wait. The nearest furniture post is LAMP at 2
        // miles, so 1 mile leaves none, and the text uses the singular "Mile".
        Host.choose(MainActivity.menuSortButton, R.string.searchSortPriceDescending);
        Host.choose(MainActivity.menuDistanceFromButton, R.string.searchDistance1Mile);
        waitForPosts();
        assertTrue(MainActivity.postsCards.isEmpty());
        assertEquals("No Posts within 1 Mile\u2026", MainActivity.noPostsText.getText().toString());
    }

    @Test
    public void aFailedRefreshLeavesEachTabsControlsWorking() throws Exception {
        // With the session expired, the search refresh fails. A working search for "bik" gives
        // only BIKE (see the last test), so seeing three titles shows the list kept its earlier
        // content.
        Host.expireSession();
        MainActivity.searchButton.setText("bik");
        MainActivity.searchButton.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForPosts();
        assertEquals(asList("BIKE", "LAMP", "SOFA"), Host.titles(MainActivity.postsCards));
        // After the failure the category control is clickable again and the progress bar is
        // hidden, so a failed load must not leave the controls locked.
        assertTrue(MainActivity.categoryAnchor.isClickable());
        assertEquals(View.GONE, MainActivity.loadingProgressBar.getVisibility());

        // The same holds for the Chats tab and its buying and selling toggles, then for the
        // favourites toggles.
        MainActivity.tabChatsButton.performClick();
        Host.waitFor("the chats", Host::settled);
        assertTrue(MainActivity.tabChatsButton.isClickable() && MainActivity.togBuyingChat.isClickable() && MainActivity.togSellingChat.isClickable());

        MainActivity.togFavouriteMyFavs.setChecked(true);
        Host.waitFor("the favourites", Host::settled);
        assertTrue(MainActivity.togFavouriteMyPosts.isClickable());
    }

    @Test
    public void searchByTitleAndByTagThenBackLeavesTheSearch() {
        // Lower-case "bik" finds the upper-case title BIKE, so the search matches part of a title
        // regardless of case.
        MainActivity.searchButton.setText("bik");
        MainActivity.searchButton.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForPosts();
        assertEquals(asList("BIKE"), Host.titles(MainActivity.postsCards));

        // Back clears the search and brings the default list back rather than leaving the screen.
        main.onBackPressed();
        waitForPosts();
        assertEquals(asList("BIKE", "LAMP", "SOFA"), Host.titles(MainActivity.postsCards));

        // The third hashtag view of the nearest card, BIKE, holds RED.
        View redTag = Host.card(MainActivity.postsRecyclerView, 0).findViewById(R.id.txtHashtags3);
        assertEquals("RED", ((android.widget.TextView) redTag).getText().toString());
        redTag.performClick();
        waitForPosts();
        // A tag click lists every post tagged RED in distance order and puts the tag in the search
        // hint.
        assertEquals(asList("BIKE", "SOFA"), Host.titles(MainActivity.postsCards));
        assertEquals("RED", MainActivity.searchButton.getHint().toString());

        // Back leaves a tag search the same way it leaves a text search.
        main.onBackPressed();
        waitForPosts();
        assertEquals(asList("BIKE", "LAMP", "SOFA"), Host.titles(MainActivity.postsCards));
    }
}
