/*
 * Robolectric tests for the posts list in MainActivity: the card context menu (share, report), the
 * tag slots on each card, and enlarging a card's photo. Before each test a seller account creates
 * three posts at a random place, two of them moved 0.01 and 0.02 degrees in latitude, and then a
 * fresh account logs in at that same place. Tests pick cards by position 0, 1 and 2 and expect
 * BIKE, LAMP and SOFA/BED in that order, as the last test asserts. After each action the tests
 * read MainActivity's static dialogs, views and flags directly, and Host.waitFor polls until
 * asynchronous saves or dialogs appear.
 */
package com.tornerix.tiik.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.parse.ParseObject;
import com.tornerix.tiik.Host;
import com.tornerix.tiik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CardMenuTest {
    /**
     * Set when each test instance is created, so each test gets its own place; index 0 is latitude
     * and index 1 is longitude, which LoginTest checks against the saved geopoint.
     */
    double[] place = Host.randomPlace();
    ParseObject bike, lamp;
    MainActivity main;

    @Before
    public void anotherUsersPostsNearby() throws Exception {
        Host.newUser("Seller");
        bike = Host.newPost("BIKE", 40, MainActivity.vehiclesTransportInt, place[0], place[1], "Leeds", "LS1", "BIKE", "RED");
        // The blank postcode is what shareText expects to be left out, and the five tags exceed
        // the four tag slots on a card.
        lamp = Host.newPost("LAMP", 10, MainActivity.furnitureHomeInt, place[0] + 0.01, place[1], "Leeds", " ", "LIGHT", "DESK", "OLD", "BRASS", "TALL");
        // The slash in this title is what the thumbnail test checks in the saved file name.
        Host.newPost("SOFA/BED", 99, MainActivity.furnitureHomeInt, place[0] + 0.02, place[1], "York", "YO1", "SEAT");
        main = Host.login(Host.uniqueName("card") + "@gmail.com", place[0], place[1]).get();
        // A new account opens the alias popup on first launch, and it has to be closed before
        // cards can be tapped.
        MainActivity.aliasAlert.dismiss();
    }

    /**
     * Chooses Share from the card's menu, asserts that a chooser intent was started, and returns
     * the EXTRA_TEXT of the intent it wraps; getNextStartedActivity consumes that intent, so each
     * call reads only its own share.
     */
    String shareText(int position) {
        Host.choose(Host.card(MainActivity.postsRecyclerView, position).findViewById(R.id.cardContextMenu), R.string.cardContextShareStrRes);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsThePostToTheChooserWithThePostcodeOnlyWhenThereIsOne() {
        String app = ". Find out what people are selling near you with the TIIK app on Android. play.google.com/store/apps/details?id=com.tornerix.tiik";
        String $ = MainActivity.currencySymbol;
        // Tags are lowercased and comma-joined in parentheses, and because the bike has postcode
        // LS1 the place reads "Leeds LS1".
        assertEquals("BIKE (bike, red) on sale for " + $ + "40 near Leeds LS1" + app, shareText(0));
        // The lamp's postcode is a single space, so only the town "Leeds" is kept.
        assertEquals("LAMP (light, desk, old, brass, tall) on sale for " + $ + "10 near Leeds" + app, shareText(1));
    }

    @Test
    public void tagSlotsForOneTwoAndMoreThanTwoTags() {
        int[] slots = {R.id.txtHashtags1, R.id.txtHashtags2, R.id.txtHashtags3, R.id.txtHashtags4};
        // One row per card in list order, and null means that slot must be GONE: the bike's two
        // tags fill slots 1 and 3, the lamp's five tags show only the first four, and the sofa's
        // one tag takes slot 1.
        String[][] expected = {{"BIKE", null, "RED", null}, {"LIGHT", "DESK", "OLD", "BRASS"}, {"SEAT", null, null, null}};
        for (int c = 0; c < expected.length; c++) {
            View card = Host.card(MainActivity.postsRecyclerView, c);
            for (int s = 0; s < slots.length; s++) {
                View slot = card.findViewById(slots[s]);
                assertEquals(expected[c][s] == null ? View.GONE : View.VISIBLE, slot.getVisibility());
                if (expected[c][s] != null) {
                    assertEquals(expected[c][s], Host.text(card, slots[s]));
                }
            }
        }
    }

    /**
     * Chooses Report, confirms it, waits for the done dialog and then dismisses it, so calling
     * this a second time can wait on the dialog again.
     */
    void report(int position) {
        Host.choose(Host.card(MainActivity.postsRecyclerView, position).findViewById(R.id.cardContextMenu), R.string.cardContextReportStrRes);
        MainActivity.reportAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the report done", () -> MainActivity.doneReportAlert.isShowing());
        MainActivity.doneReportAlert.dismiss();
    }

    @Test
    public void reportIsSavedOncePerUser() throws Exception {
        report(0);
        // A second report of the same post by the same user must not add another Reports row.
        report(0);
        assertEquals(1, Host.count("Reports", "postId", bike));
        assertFalse(MainActivity.currentlyReportingBool);

        // A report that fails ends its progress and is not asked again
        Host.expireSession();
        Host.choose(Host.card(MainActivity.postsRecyclerView, 1).findViewById(R.id.cardContextMenu), R.string.cardContextReportStrRes);
        MainActivity.reportAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A failed report leaves no done dialog, so the test waits for the progress dialog to
        // close instead.
        Host.waitFor("the report failed", () -> !MainActivity.reportProgressDialog.isShowing());
        assertEquals("Failed to Report Post", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.currentlyReportingBool);
    }

    @Test
    public void aPostWithMoreThanFourReportsIsDeleted() throws Exception {
        // Four reports from made-up users "other0" to "other3", saved directly, so the test user's
        // report through the menu is the fifth.
        for (int r = 0; r < 4; r++) {
            ParseObject other = new ParseObject("Reports");
            other.put("reporter", ParseObject.createWithoutData("_User", "other" + r));
            other.put("postId", lamp);
            other.save();
        }
        // The lamp still exists after four reports, so the fifth report is what removes it.
        assertEquals(1, Host.count("Posts", "objectId", lamp.getObjectId()));
        report(1);
        Host.waitFor("the post deleted", () -> Host.count("Posts", "objectId", lamp.getObjectId()) == 0);
    }

    @Test
    public void thumbnailEnlargesLongPressSavesToPicturesBackCloses() {
        // Card 2 is SOFA/BED.
        Host.card(MainActivity.postsRecyclerView, 2).findViewById(R.id.imageParseThumb).performClick();
        Host.waitFor("the enlarged photo", () -> MainActivity.enlargeImage.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, MainActivity.tabLayout.getVisibility());

        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        // mkdirs returns false when the folder already exists, which is why isDirectory is
        // accepted as well.
        assertTrue(pictures.mkdirs() || pictures.isDirectory());
        // The screen draws the photo before a finger can press it
        MainActivity.enlargeImage.layout(0, 0, 480, 800);
        MainActivity.enlargeImage.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        // Only ACTION_DOWN is sent and never an up event; advancing the clock by 1000 ms makes the
        // touch last long enough to count as a long press.
        long down = SystemClock.uptimeMillis();
        MainActivity.enlargeImage.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        Host.advance(1000);
        // The slash in the title does not name a folder
        assertTrue(new File(pictures, "TIIK - SOFA_BED.jpg").exists());
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast());

        // Back has to hide the photo, bring the tabs back and leave the list as it was.
        main.onBackPressed();
        assertEquals(View.GONE, MainActivity.enlargeImage.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.tabLayout.getVisibility());
        assertEquals(asList("BIKE", "LAMP", "SOFA/BED"), Host.titles(MainActivity.postsCards));
    }
}
