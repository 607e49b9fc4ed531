/*
 * Robolectric tests for the Extras menu in MainActivity: sending category and feedback
 * suggestions, changing the alias, and opening the instructions screen. Before each test an
 * existing user, Alice, logs in again, and the setup asserts that this is not treated as a first
 * launch and that her alias is loaded. Every test walks a menu item, its popup and its confirm
 * button through Host helpers and MainActivity's static fields. Failure paths are forced with
 * Host.expireSession, and the tests then check the toast text and which dialogs end up showing.
 */
package com.tornerix.tiik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.tornerix.tiik.Host;
import com.tornerix.tiik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    ParseUser user;
    MainActivity main;

    @Before
    public void existingUserLogsInAgain() throws Exception {
        user = Host.newUser("Alice");
        double[] place = Host.randomPlace();
        main = Host.login(user, place[0], place[1]).get();
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        // The default is true, so this passes only if the intent carries FIRST_LAUNCH set to
        // false.
        assertFalse(main.getIntent().getBooleanExtra("FIRST_LAUNCH", true));
        assertEquals("Alice", MainActivity.currentUserAlias);
    }

    /**
     * Chooses an Extras item, types into the suggestion box and confirms; Host.advance(0) follows
     * the menu choice and the click, so posted work runs before the next step reads MainActivity's
     * fields.
     */
    void suggest(int item, String text) {
        Host.choose(MainActivity.menuExtrasButton, item);
        Host.advance(0);
        MainActivity.suggestionEditText.setText(text);
        MainActivity.suggestionAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.advance(0);
    }

    /**
     * Returns the first object of the given class for this user, which works because each test
     * saves at most one suggestion of each kind.
     */
    String savedSuggestion(String className) throws Exception {
        ParseObject saved = ParseQuery.getQuery(className).whereEqualTo("userId", user).getFirst();
        return saved.getString("suggestion");
    }

    @Test
    public void suggestionsAreSavedCutToTheirLengthAndEmptyOnesSendNothing() throws Exception {
        // Text that is only spaces opens no progress dialog and saves nothing.
        suggest(R.string.extraOfferFeedback, "  ");
        assertFalse(MainActivity.suggestionProgressDialog.isShowing());
        assertEquals(0, Host.count("AppSuggestions", "userId", user));

        // longText is 63 characters, so category suggestions, kept to 30 characters, store "Garden
        // tools and machinery for".
        String longText = "Garden tools and machinery for the allotment, please, and more ";
        suggest(R.string.extraSuggestCategory, longText);
        Host.waitFor("the category suggestion", () -> MainActivity.doneSuggestionAlert.isShowing());
        assertEquals(longText.substring(0, 30).trim(), savedSuggestion("CategorySuggestions"));

        // The doubled text is 126 characters, and feedback is cut to 100, ending at "for the al",
        // so the longer limit is tested as well.
        suggest(R.string.extraOfferFeedback, longText + longText);
        // The test waits on the row count here, not on a done dialog.
        Host.waitFor("the feedback", () -> Host.count("AppSuggestions", "userId", user) == 1);
        assertEquals((longText + longText).substring(0, 100).trim(), savedSuggestion("AppSuggestions"));

        Host.expireSession();
        suggest(R.string.extraSuggestCategory, "Garden");
        Host.waitFor("the failed suggestion", () -> !MainActivity.suggestionProgressDialog.isShowing());
        assertEquals("Failed to Send Suggestion", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeAliasSavesTheNewAlias() throws Exception {
        Host.choose(MainActivity.menuExtrasButton, R.string.extraChangeAlias);
        Host.advance(0);
        // The alias popup opens filled with the current alias.
        assertEquals("Alice", MainActivity.aliasEditText.getText().toString());
        MainActivity.aliasEditText.setText("Ally");
        MainActivity.aliasAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the alias saved", () -> MainActivity.doneAliasAlert.isShowing());
        assertEquals("Ally", MainActivity.currentUserAlias);
        assertEquals("Ally", ParseQuery.getQuery("_User").get(user.getObjectId()).getString("alias"));

        // A save that fails brings the alias popup back
        Host.expireSession();
        Host.choose(MainActivity.menuExtrasButton, R.string.extraChangeAlias);
        Host.advance(0);
        MainActivity.aliasEditText.setText("Al");
        MainActivity.aliasAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the alias popup again", () -> MainActivity.aliasAlert.isShowing());
        assertFalse(MainActivity.aliasProgressDialog.isShowing());
        assertEquals("Failed to Save Alias", ShadowToast.getTextOfLatestToast());
        // A failed save leaves the alias in memory as it was.
        assertEquals("Ally", MainActivity.currentUserAlias);
    }

    @Test
    public void showInstructionsOpensTheHelpScreenAndBackCloses() {
        Host.choose(MainActivity.menuExtrasButton, R.string.extraShowInstructions);
        // Builds the HelpActivity from the intent that the menu choice started.
        ActivityController<HelpActivity> help = Host.startRequestedActivity(HelpActivity.class);
        assertEquals(main.getString(R.string.helpStrRes), Host.text(help.get().getWindow().getDecorView(), R.id.helpTextView));
        help.get().onBackPressed();
        assertTrue(help.get().isFinishing());
        // Closing help leaves the posts frame showing underneath.
        assertEquals(View.VISIBLE, MainActivity.postsFrame.getVisibility());
    }
}
