/*
 * The start example: plays Android's part for one start of the app, from LoginActivity, under
 * Robolectric, and prints what each screen shows until the main screen has loaded its tabs.
 * Run by ./start.sh ACCOUNT_NAME LATITUDE LONGITUDE (mvn test -Pstart); the test suite does not run it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornerix.tiik.Host;
import com.tornerix.tiik.main.HelpActivity;
import com.tornerix.tiik.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the Android framework, so the app's activities, main looper and services
 * all run inside this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Prints the label, then every non-empty text of the visible views under root, each in square
     * brackets, in depth-first order; a screen with no text prints only the label and a colon.
     */
    static void show(String screen, View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println(screen + ":" + texts);
    }

    static void collect(View view, StringBuilder texts) {
        // isShown is false when this view or any ancestor is hidden, so a hidden branch adds
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void start() {
        // Both coordinates must be present and numeric: parseDouble throws on null or unparsable
        // text before anything starts.
        String account = System.getProperty("account");
        double lat = Double.parseDouble(System.getProperty("lat"));
        double lng = Double.parseDouble(System.getProperty("lng"));
        System.out.println("Starting the app for " + account + " at " + lat + ", " + lng);

        // Host.login returns only after the main screen's first queries are done and every tab's
        // refresh control is enabled again, so what is printed below is settled.
        MainActivity main = Host.login(account, lat, lng).get();
        // Only the latest toast is printed.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        show("Main screen", main.getWindow().getDecorView());
        // Host.card lays the list out 1080 by 20000 pixels so each position has a bound view to
        // print.
        for (int i = 0; i < MainActivity.postsCards.size(); i++) {
            show("  Post card", Host.card(MainActivity.postsRecyclerView, i));
        }

        // The help screen is built, with the main screen's own intent, only if it is the next
        // activity the main screen started.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null && HelpActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
            show("Instructions screen (first launch)", help.getWindow().getDecorView());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog prints nothing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
        System.out.println("Logged in as user " + com.parse.ParseUser.getCurrentUser().getObjectId()
                + " (" + com.parse.ParseUser.getCurrentUser().getUsername() + ")");
    }
}
