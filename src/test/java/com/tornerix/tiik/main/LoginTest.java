/*
 * Robolectric tests for LoginActivity: signing up a new Google account, the first-launch alias
 * popup, the dialog asking to turn on GPS, ignoring the service broadcast once the screen is
 * destroyed, and shutting down when there is no account. Each test creates its own account, GPS
 * state and location through Host helpers and then builds LoginActivity or reads the MainActivity
 * that Host.login returns. Outcomes are read from started intents, the latest dialog or toast,
 * Parse queries, and Host.exitsWithin for a shutdown.
 */
package com.tornerix.tiik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.tornerix.tiik.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void newAccountSignsUpSavesLocationAndOpensMainWithInstructionsAndAliasDialog() throws Exception {
        String name = Host.uniqueName("login");
        double[] place = Host.randomPlace();
        // The username is the part of the email address before "@", as the next assertions check.
        MainActivity main = Host.login(name + "@gmail.com", place[0], place[1]).get();

        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(name, user.getUsername());
        ParseGeoPoint saved = ParseQuery.getQuery("_User").get(user.getObjectId()).getParseGeoPoint("location");
        // Latitude and longitude are compared to within 1e-6 degrees.
        assertEquals(place[0], saved.getLatitude(), 1e-6);
        assertEquals(place[1], saved.getLongitude(), 1e-6);
        // The device's Parse installation must point to the new user.
        assertEquals(user.getObjectId(), com.parse.ParseInstallation.getCurrentInstallation().getParseUser("user").getObjectId());

        // On a first launch the help screen is started, and the latest dialog is the alias popup.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertNotNull(help);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void firstLaunchAliasDialogStaysUntilAnAliasIsGiven() throws Exception {
        double[] place = Host.randomPlace();
        Host.login(Host.uniqueName("alias") + "@gmail.com", place[0], place[1]);
        assertTrue(MainActivity.aliasAlert.isShowing());
        // Confirming with an empty alias leaves the popup showing.
        MainActivity.aliasAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(MainActivity.aliasAlert.isShowing());

        MainActivity.aliasEditText.setText("Bob");
        MainActivity.aliasAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(MainActivity.aliasAlert.isShowing());
        Host.waitFor("the alias saved", () -> MainActivity.doneAliasAlert.isShowing());
        assertEquals("Bob", ParseQuery.getQuery("_User").get(ParseUser.getCurrentUser().getObjectId()).getString("alias"));
        assertEquals("Bob", MainActivity.currentUserAlias);
    }

    @Test
    public void gpsOffAsksToEnableItNoShutsDownYesOpensSettingsThenLogsIn() {
        Host.addGoogleAccount(Host.uniqueName("gps") + "@gmail.com");
        Host.setGps(false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS is required to fetch nearby results, do you want to enable it?",
                shadowOf(dialog).getMessage().toString());
        // Choosing No shows the shutdown toast and the process exits within 2000 ms.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor("the shutdown toast", () -> "Unable to fetch location. Shutting down...".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.exitsWithin(2000));

        // A second login screen, where Yes opens the location settings for a result.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.advance(0);
        ShadowActivity.IntentForResult settings = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        Host.setGps(true);
        // GPS is turned on before RESULT_OK is delivered, and the location is fed only after a
        // listener has registered, so the fix is not lost.
        shadowOf(login).receiveResult(settings.intent, Activity.RESULT_OK, null);
        double[] place = Host.randomPlace();
        Host.waitFor("a location request", () -> !shadowOf(Host.locationManager()).getLocationUpdateListeners().isEmpty());
        Host.feedLocation(place[0], place[1]);
        Host.startRequestedService();
        // The default is false, so this passes only when FIRST_LAUNCH is present and true.
        assertTrue(Host.startRequestedActivity(MainActivity.class).get().getIntent().getBooleanExtra("FIRST_LAUNCH", false));
    }

    @Test
    public void aClosedLoginScreenNoLongerTakesTheServiceBroadcast() {
        Host.addGoogleAccount(Host.uniqueName("closed") + "@gmail.com");
        Host.setGps(false);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Destroyed before the broadcast is sent, and locPointParse is set so that a receiver
        // would have a location to use; the screen not finishing shows that nothing acted on the
        // broadcast.
        login.pause().stop().destroy();
        LoginActivity.locPointParse = new ParseGeoPoint(1, 2);
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent("com.tornerix.tiik.main.LoginActivity"));
        Host.advance(0);
        assertFalse(login.get().isFinishing());
    }

    @Test
    public void noAccountAndNoSerialShutsDown() {
        ShadowAccountManager accounts = shadowOf(AccountManager.get(Host.app()));
        accounts.removeAllAccounts();
        // With no accounts and SERIAL set to "unknown", login gives up with a toast, exits, and
        // starts no service.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("Problems with logging in. Shutting down...", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.exitsWithin(2000));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
