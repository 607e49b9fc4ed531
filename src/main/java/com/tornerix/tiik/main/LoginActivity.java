/*
 * Identifies the device user, signs them in to Parse, records their location, and hands off to
 * MainActivity once the chat service reports back. onCreate derives an id from the first Google
 * account's name before the "@", or from the device serial if there is no such account, and then
 * checks GPS. parseLogin logs in with that id or creates a new user for it. loginNow links the
 * installation, takes one location fix, saves it on the user and starts SinchService. The local
 * broadcast that follows drives the final step, and shutdownLoginFail turns any failure into a
 * delayed process exit.
 */
package com.tornerix.tiik.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.CountCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.tornerix.tiik.R;
import com.tornerix.tiik.chats.SinchService;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

public class LoginActivity extends Activity {

    /**
     * User object that is filled in and signed up only when the login attempt in parseLogin finds
     * no matching account.
     */
    ParseUser userParseObj = new ParseUser();
    /**
     * Derived id, lower-cased and trimmed, used as both username and password; it is static, so it
     * outlives this activity instance.
     */
    public static String USER_ID_ENC;
    /**
     * Set from the single location fix in loginNow and read by the broadcast receiver to pass
     * coordinates on to MainActivity; it stays null until that fix arrives.
     */
    static ParseGeoPoint locPointParse;
    /**
     * Once true, loginNow skips all server work and schedules a process exit instead.
     */
    boolean shutdownLoginFail = false;
    /**
     * Becomes true only after a successful sign-up and is forwarded to MainActivity as
     * FIRST_LAUNCH.
     */
    boolean firstLaunch = false;
    /**
     * GPS prompt; it stays null until buildAlertMessageNoGps runs, which is why onPause and
     * onResume check it first.
     */
    AlertDialog alert = null;
    LocationManager locManager = null;
    AlphaAnimation fadeInLocationImage;
    ImageView locationImage;
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_tiik_login);

        // Listens for the local broadcast that arrives after loginNow starts SinchService.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {

                // A broadcast without this extra counts as success.
                Boolean success = intent
                        .getBooleanExtra("success", true);
                if (success) {
                    // MainActivity needs coordinates, so without a fix the process is ended rather
                    // than starting it.
                    if(locPointParse == null){
                        finish();
                        System.exit(0);
                    }

                    Intent intentLogin = new Intent(getApplicationContext(), MainActivity.class);
                    intentLogin.putExtra("USER_LATITUDE", locPointParse.getLatitude());
                    intentLogin.putExtra("USER_LONGITUDE", locPointParse.getLongitude());
                    intentLogin.putExtra("FIRST_LAUNCH", firstLaunch);
                    // Clearing the top of the stack and finishing this activity keep the login
                    // screen from being returned to.
                    intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentLogin);
                    finish();
                } else {
                    // On failure only a toast is shown, and the activity stays open.
                    Toast.makeText(context, "Sinch service failed to start",
                            Toast.LENGTH_SHORT).show();
                }
            };
        };

        // Registered before any login work starts, so a reply from the service cannot arrive
        // unheard; onDestroy removes it.
        LocalBroadcastManager.getInstance(LoginActivity.this).registerReceiver(
                receiver,
                new IntentFilter("com.tornerix.tiik.main.LoginActivity"));

        locationImage = (ImageView) findViewById(R.id.imageLocation);
        // One-second fade from transparent to opaque, played when the location fix arrives.
        fadeInLocationImage = new AlphaAnimation(0, 1);
        fadeInLocationImage.setDuration(1000);
        fadeInLocationImage.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
                // The image is made visible only as the fade begins, so it does not appear before
                // the fix.
                locationImage.setVisibility(View.VISIBLE);
            }
        });

        //Get user id
        AccountManager Accmanager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        Account[] list = Accmanager.getAccounts();
        String gmailStr = "";
        for (Account account : list) {
            if (account.type.equalsIgnoreCase("com.google"))
            {
                gmailStr = account.name;
                break;
            }
        }
        String gmailPartStr = "";
        if (!gmailStr.equals(""))
        {
            int endIndex = gmailStr.lastIndexOf("@");
            if (endIndex != -1)
                gmailPartStr = gmailStr.substring(0, endIndex);
        }
        else{
            // Without a Google account, the serial number is used with every non-alphanumeric
            // character removed.
            gmailPartStr = Build.SERIAL.replaceAll("[^A-Za-z0-9]", "");
        }

        // An empty id, or the literal serial value "unknown" in any case, cannot identify the
        // user.
        if(gmailPartStr.equals("") || gmailPartStr.equalsIgnoreCase("unknown")){

            // If Google account not available and serial code unavailable, then we must shutdown app
            shutdownLoginFail = true;

            Toast.makeText(getApplicationContext(), "Problems with logging in. Shutting down...", Toast.LENGTH_LONG).show();

            // loginNow only schedules the exit here, so onCreate keeps running; the
            // shutdownLoginFail check below then skips both the GPS prompt and the login.
            loginNow();
        }

        // Set even on the failure path; for example, "Some.Name" becomes "some.name".
        USER_ID_ENC = gmailPartStr.toLowerCase().trim();

        //Check if GPS is enabled on phone
        locManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if(!shutdownLoginFail){
            // Without GPS, the user is asked to enable it and login waits for onActivityResult;
            // otherwise login starts at once.
            if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();
            } else {
                parseLogin();
            }
        }
    }

    private void parseLogin(){


        // Log user in to Parse database
        ParseUser.logOut();
        // Login proceeds straight to loginNow only if a current user is still present after the
        // log-out.
        if (ParseUser.getCurrentUser() != null)
        {
            loginNow();
        }
        else {
            // The username and the password are the same derived id.
            ParseUser.logInInBackground(USER_ID_ENC, USER_ID_ENC, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (user != null) {
                            loginNow();
                        } else {
                            // The login failed, so a new user is prepared with the same
                            // credentials, but sign-up happens only after the name is confirmed
                            // unused.
                            userParseObj.setUsername(USER_ID_ENC);
                            userParseObj.setPassword(USER_ID_ENC);

                            // Counts rows in the built-in _User class that have this username;
                            // only a count of 0 leads to sign-up, and a positive count or a query
                            // error ends the app.
                            ParseQuery<ParseObject> uniqueCheckQuery = ParseQuery.getQuery("_User");
                            uniqueCheckQuery.whereEqualTo("username", USER_ID_ENC);
                            uniqueCheckQuery.countInBackground(new CountCallback() {
                                @Override
                                public void done(int count, ParseException e) {
                                    if (e == null) {
                                        if (count == 0) {

                                            userParseObj.signUpInBackground(new SignUpCallback() {
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        // Signing up also makes the new user the current
                                                        // user, which loginNow then links to the
                                                        // installation.
                                                        firstLaunch = true;
                                                        loginNow();

                                                    } else {
                                                        //Problem with user creation on parse
                                                        shutdownLoginFail = true;

                                                        Toast.makeText(getApplicationContext(), "Problems logging in. Shutting down...", Toast.LENGTH_LONG).show();

                                                        loginNow();
                                                    }
                                                }
                                            });
                                        } else {
                                            //Username exists, therefore user address already used
                                            shutdownLoginFail = true;

                                            Toast.makeText(getApplicationContext(), "Problems logging in. Shutting down...", Toast.LENGTH_LONG).show();

                                            loginNow();
                                        }
                                    } else
                                    {
                                        //Count query failed
                                        shutdownLoginFail = true;

                                        Toast.makeText(getApplicationContext(), "Problems logging in. Shutting down...", Toast.LENGTH_LONG).show();

                                        loginNow();
                                    }
                                }
                            });
                        }
                    }
                });
        }
    }

    private void loginNow(){

        // On the failure path, the two-second delay gives the shutdown toast time to appear before
        // finish and System.exit end the process.
        if(shutdownLoginFail){
            final Handler handlerShowToasts = new Handler();
            handlerShowToasts.postDelayed(new Runnable() {
                public void run() {
                    finish();
                    System.exit(0);
                }
            }, 2000);
        }

        else{

            // Links this device's installation record to the signed-in user.
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();

            installation.put("user", ParseUser.getCurrentUser());

            // The callback runs whether or not the save succeeded, and the location step follows
            // either way.
            installation.saveInBackground(new SaveCallback() {
                public void done(ParseException ex) {

                    // Collect user's location coordinates and store them for the main activity
                    stopService(new Intent(getApplicationContext(),
                            SinchService.class));

                    // SinchService is stopped before this so that the startService call after the
                    // location save starts it anew. oneFix asks for a single location, and the
                    // stop call in the listener ends updates once it arrives.
                    SmartLocation.with(getApplicationContext()).location()
                            .oneFix()
                            .start(new OnLocationUpdatedListener() {

                                @Override
                                public void onLocationUpdated(Location locationGot) {
                                    locationImage.startAnimation(fadeInLocationImage);
                                    SmartLocation.with(getApplicationContext()).location().stop();

                                    // Stored in the static field so the broadcast receiver can
                                    // read it after the service reports.
                                    locPointParse = new ParseGeoPoint(locationGot.getLatitude(),
                                            locationGot.getLongitude());

                                    if (ParseUser.getCurrentUser() != null)
                                    {
                                        // A pointer object carrying only the user's id, so the
                                        // save writes just the location field.
                                        ParseObject geoUserObject = ParseObject.createWithoutData
                                                ("_User", ParseUser.getCurrentUser().getObjectId());
                                        geoUserObject.put
                                                ("location", locPointParse);
                                        // The chat service starts only after the location is
                                        // stored on the server.
                                        geoUserObject.saveInBackground(new SaveCallback() { public void done(ParseException e) {
                                            if (e == null)
                                            {
                                                if (ParseUser.getCurrentUser() != null)
                                                {
                                                    // Start chat service which uses broadcast to call MainActivity
                                                    Intent serviceIntent = new Intent(getApplicationContext(),
                                                            SinchService.class);
                                                    startService(serviceIntent);
                                                }
                                                else{
                                                    //No user session. Quit session!
                                                    finish();
                                                    System.exit(0);
                                                }

                                            } else
                                            {
                                                //Unable to update user's location. Quit session!
                                                final Handler handlerShowToasts = new Handler();
                                                // Here the toast is shown inside the delayed task,
                                                // just before the process ends.
                                                handlerShowToasts.postDelayed(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), "Problems logging in. Shutting down...", Toast.LENGTH_LONG).show();
                                                        finish();
                                                        System.exit(0);
                                                    }
                                                }, 2000);
                                            }
                                        }
                                        });
                                    }
                                    //No user session. Quit session!
                                    else {
                                        finish();
                                        System.exit(0);
                                    }
                                }
                            });
                }
            });
        }
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must pick one of the two buttons.
        builder.setMessage("GPS is required to fetch nearby results, do you want to enable it?")
                .setCancelable(false)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // Declining GPS ends the app through loginNow's delayed exit.
                        shutdownLoginFail = true;

                        Toast.makeText(getApplicationContext(), "Unable to fetch location. Shutting down...", Toast.LENGTH_LONG).show();

                        loginNow();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Opens location settings; onActivityResult rechecks GPS when the user
                        // returns, whatever result is reported.
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                        dialog.dismiss();
                    }
                });
        // Kept in the field so that onPause, onResume and onActivityResult can hide it or show it
        // again.
        alert = builder.create();
        alert.show();
    }

    @Override
    public void onPause(){
        super.onPause();
        if (alert != null ) {
            // Dismissed so the dialog window is not left attached when the activity leaves the
            // foreground; onResume shows it again if GPS is still off.
            alert.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are ignored, and only the current GPS state decides. alert is
        // non-null here because the only startActivityForResult call comes from the dialog's Yes
        // button.
        if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            parseLogin();
        } else {
            if(!alert.isShowing()) {
                alert.show();
            }; //No location service, no Activity
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before destruction so the local broadcast manager no longer holds this
        // activity's receiver.
        LocalBroadcastManager.getInstance(LoginActivity.this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Shows the prompt again each time the screen resumes with GPS still off, provided the
        // dialog has been built.
        if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if(alert != null && !alert.isShowing()) {
                alert.show();
            }; //No location service, no Activity
        }
    }
}
