package com.tornerix.tiik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.tornerix.tiik.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void newAccountSignsUpSavesLocationAndOpensMainWithInstructionsAndAliasDialog() throws Exception {
        String name = Host.uniqueName("login");
        double[] place = Host.randomPlace();
        MainActivity main = Host.login(name + "@gmail.com", place[0], place[1]).get();

        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(name, user.getUsername());
        ParseGeoPoint saved = ParseQuery.getQuery("_User").get(user.getObjectId()).getParseGeoPoint("location");
        assertEquals(place[0], saved.getLatitude(), 1e-6);
        assertEquals(place[1], saved.getLongitude(), 1e-6);
        assertEquals(user.getObjectId(), com.parse.ParseInstallation.getCurrentInstallation().getParseUser("user").getObjectId());

        Intent help = shadowOf(main).getNextStartedActivity();
        assertNotNull(help);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
