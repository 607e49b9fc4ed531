/*
 * Robolectric checks of AddActivity, the screen that creates or edits a post. The first test opens
 * it from the add button on the main screen. It is refused without a photo, then given a photo
 * through a shadowed pick result and a shadowed geocoder answer, and posted. The test then reads
 * the saved Parse object, returns the result to MainActivity and logs in as another user to see
 * the post. The second test opens an existing post through the edit button in My Posts, waits for
 * its fields to load, saves changes and checks them after MainActivity resumes.
 */
package com.tornerix.tiik.posts;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.tornerix.tiik.Host;
import com.tornerix.tiik.R;
import com.tornerix.tiik.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AddActivityTest {
    /**
     * The seller, the other user and every post in these tests sit at this place.
     */
    double[] place = Host.randomPlace();

    /**
     * Answers the photo picker the activity starts by returning a temp file's URI as the chosen
     * image.
     */
    void pickPhoto(AddActivity add) throws Exception {
        add.findViewById(R.id.addPhotoButton).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // These four bytes only open like a PNG file; the file holds no full image.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        // Delivers the pick with RESULT_OK, as the system would after the user chose the file.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void newPostIsSavedWithPhotoAndLocationShowsInMyPostsAndToOthersNearby() throws Exception {
        ParseUser other = Host.newUser("Other");
        ParseUser seller = Host.newUser("Seller");
        MainActivity main = Host.login(seller, place[0], place[1]).get();
        // The geocoder is shadowed to answer with this address, which supplies the locality and
        // postcode saved on the post.
        Address address = new Address(Locale.UK);
        address.setLocality("Leeds");
        address.setPostalCode("LS1 4AP");

        main.findViewById(R.id.addNewButton).performClick();
        // The intent is peeked, not consumed, so startRequestedActivity can still start it and the
        // same intent can later carry the result back to main.
        Intent asked = shadowOf(main).peekNextStartedActivity();
        AddActivity add = Host.startRequestedActivity(AddActivity.class).get();
        // An empty POST_ID marks a new post rather than an edit.
        assertEquals("", asked.getStringExtra("POST_ID"));
        add.titleField.setText("racing bike");
        add.priceField.setText("40");
        // A title and a price alone are refused because a photo is also required, so the activity
        // shows a toast and stays open.
        add.postButton.performClick();
        assertEquals("Please add a photo, a title and a price.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        pickPhoto(add);
        // The tags are mixed case with a comma and a space, and they are saved as RED, RACING,
        // BIKE, upper-cased and split on both.
        add.tagsField.setText("red, Racing bike");
        // Spinner position 10 corresponds to the vehicles category, as the check on the saved post
        // confirms.
        add.categorySpinner.setSelection(10);
        shadowOf(add.geocoder).setFromLocation(asList(address));
        add.postButton.performClick();
        Host.waitFor("the post saved", add::isFinishing);
        // A saved post finishes the activity with result code 2.
        assertEquals(2, shadowOf(add).getResultCode());

        ParseObject post = ParseQuery.getQuery("Posts").whereEqualTo("userId", seller).getFirst();
        assertEquals("RACING BIKE", post.getString("title"));
        assertEquals(40, post.getInt("price"));
        assertEquals(asList("RED", "RACING", "BIKE"), post.getList("tags"));
        assertEquals(MainActivity.vehiclesTransportInt, post.getInt("category"));
        assertEquals("Leeds", post.getString("locality"));
        assertEquals("LS1 4AP", post.getString("postcode"));
        // The geopoint is the user's login place, while the geocoder only supplied the locality
        // and postcode.
        assertEquals(place[0], post.getParseGeoPoint("geolocation").getLatitude(), 1e-9);
        assertNotNull(post.getParseFile("image").getUrl());
        assertNotNull(post.getDate("manualUpdatedAt"));

        // Code 2 is handed to main as the add screen would hand it. After 1100 ms main has
        // switched to Favourites, with My Posts showing the new post.
        shadowOf(main).receiveResult(asked, 2, null);
        Host.advance(1100);
        Host.waitFor("My Posts", Host::settled);
        assertTrue(MainActivity.tabFavouritesButton.isActivated());
        assertEquals(asList("RACING BIKE"), Host.titles(MainActivity.favouritesCards));

        // The other user, at the same place, sees the post first in their Posts tab, with the
        // currency symbol, the upper-cased tags and the saved thumb file's URL.
        Host.login(other, place[0], place[1]);
        Cards card = MainActivity.postsCards.get(0);
        assertEquals("RACING BIKE", card.title);
        assertEquals(MainActivity.currencySymbol + "40", card.price);
        assertEquals(asList("RED", "RACING", "BIKE"), card.tagList);
        assertEquals("LS1 4AP", card.postcode);
        assertEquals(post.getParseFile("thumb").getUrl(), card.thumbImageUrl);
    }

    @Test
    public void editShowsTheOwnPostAndSavesItsChanges() throws Exception {
        ParseUser seller = Host.newUser("Seller");
        ActivityController<MainActivity> main = Host.login(seller, place[0], place[1]);
        // This post is made after login, with a blank postcode and the tags LIGHT and OLD.
        Host.newPost("LAMP", 10, MainActivity.furnitureHomeInt, place[0], place[1], "Leeds", " ", "LIGHT", "OLD");
        MainActivity.tabFavouritesButton.performClick();
        MainActivity.togFavouriteMyPosts.setChecked(true);
        Host.waitFor("My Posts", Host::settled);
        // The edit button is visible on the user's own post.
        View editButton = Host.card(MainActivity.favouritesRecyclerView, 0).findViewById(R.id.buttonEdit);
        assertEquals(View.VISIBLE, editButton.getVisibility());
        editButton.performClick();

        AddActivity edit = Host.startRequestedActivity(AddActivity.class).get();
        // The fields fill only after the post is loaded, so the test waits for a non-empty title.
        Host.waitFor("the post shown", () -> edit.titleField.getText().length() > 0);
        assertEquals("LAMP", edit.titleField.getText().toString());
        assertEquals("10", edit.priceField.getText().toString());
        // Stored tags are shown joined by a comma and a space.
        assertEquals("LIGHT, OLD", edit.tagsField.getText().toString());
        assertEquals(MainActivity.furnitureHomeStr, edit.categorySpinner.getSelectedItem());

        edit.titleField.setText("desk lamp");
        edit.priceField.setText("12");
        edit.postButton.performClick();
        Host.waitFor("the edit saved", edit::isFinishing);
        // editDoneBool records that an edit was saved.
        assertTrue(MainActivity.editDoneBool);

        // Pausing and resuming main makes it reload My Posts, which then shows the upper-cased new
        // title and the new price.
        main.pause().resume();
        Host.waitFor("My Posts", Host::settled);
        assertEquals(asList("DESK LAMP"), Host.titles(MainActivity.favouritesCards));
        assertEquals(MainActivity.currencySymbol + "12", MainActivity.favouritesCards.get(0).price);
    }
}
