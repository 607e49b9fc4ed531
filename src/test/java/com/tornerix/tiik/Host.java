package com.tornerix.tiik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nispok.snackbar.SnackbarManager;
import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.tornerix.tiik.chats.SinchService;
import com.tornerix.tiik.main.LoginActivity;
import com.tornerix.tiik.main.MainActivity;
import com.tornerix.tiik.posts.Cards;
import com.tornerix.tiik.posts.CardsAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import bolts.Task;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app under Robolectric: accounts, GPS, and building each service and
 * activity that the app asks for, with the intent it asked with. Also makes other users' data.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (Parse answers arrive there). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("Timed out waiting for " + what);
    }

    /** Lets delayed main-thread work of the app (postDelayed) run. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Lets the app's delayed work run; tells whether the app then shut the process down (System.exit). */
    public static boolean exitsWithin(long millis) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            advance(millis);
            return false;
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SecurityException) {
                    return true;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    public static String uniqueName(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** A random point, so that each test's posts are alone within 20 miles. */
    public static double[] randomPlace() {
        return new double[]{Math.random() * 120 - 60, Math.random() * 340 - 170};
    }

    public static void addGoogleAccount(String name) {
        shadowOf(AccountManager.get(app())).removeAllAccounts();
        shadowOf(AccountManager.get(app())).addAccount(new Account(name, "com.google"));
    }

    public static void setGps(boolean enabled) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    public static void feedLocation(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
    }

    /** The app's statics start afresh in each process; here one process runs every test. */
    public static void freshProcess() {
        MainActivity.distanceGet = 5;
        MainActivity.sortGet = 0;
        MainActivity.categoryPosts = 0;
        MainActivity.categoryChats = 0;
        MainActivity.searchTermStr = "";
        MainActivity.inSearchBool = false;
        MainActivity.inTagSearchBool = false;
        MainActivity.editDoneBool = false;
        MainActivity.currentlyReportingBool = false;
        MainActivity.gettingAliasBool = false;
        MainActivity.currentUserAlias = null;
        MainActivity.reportAlert = MainActivity.doneReportAlert = null;
        MainActivity.suggestionAlert = MainActivity.doneSuggestionAlert = null;
        MainActivity.aliasAlert = MainActivity.doneAliasAlert = null;
    }

    /** CardsAdapter reads the user once per process, when it loads. */
    public static void cardsAdapterUser(String userId) {
        try {
            Field f = CardsAdapter.class.getDeclaredField("currentUserId");
            f.setAccessible(true);
            f.set(null, userId);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the service the app asked to start, and offers it to later binds. */
    public static SinchService.SinchServiceInterface startRequestedService() {
        final Intent[] asked = new Intent[1];
        waitFor("a started service", () -> (asked[0] = shadowOf(app()).getNextStartedService()) != null);
        return startService(asked[0]);
    }

    /** Starts the messaging service for the current Parse user, as Android does for startService. */
    public static SinchService.SinchServiceInterface startService(Intent intent) {
        ServiceController<SinchService> controller = Robolectric.buildService(SinchService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SinchService.class), binder);
        controller.startCommand(0, 0);
        return (SinchService.SinchServiceInterface) binder;
    }

    /** Builds the activity the app asked to start, with the intent it asked with. */
    public static <T extends Activity> ActivityController<T> startRequestedActivity(Class<T> type) {
        final Intent[] asked = new Intent[1];
        waitFor("a started " + type.getSimpleName(), () -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            while (next != null && !type.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                next = shadowOf(app()).getNextStartedActivity();
            }
            return (asked[0] = next) != null;
        });
        return Robolectric.buildActivity(type, asked[0]).setup();
    }

    /** Logs an account in through LoginActivity as a user does, up to the main screen. */
    public static ActivityController<MainActivity> login(String accountName, double lat, double lng) {
        freshProcess();
        addGoogleAccount(accountName);
        setGps(true);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor("a location request", () -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        feedLocation(lat, lng);
        startRequestedService();
        cardsAdapterUser(ParseUser.getCurrentUser().getObjectId());
        ActivityController<MainActivity> main = startRequestedActivity(MainActivity.class);
        waitFor("the main screen's first queries", () -> MainActivity.initialSearchDoneBool && settled());
        return main;
    }

    /** No tab of the main screen is waiting for the server. */
    public static boolean settled() {
        return MainActivity.chatsSwipeRefresh.isEnabled() && MainActivity.postsSwipeRefresh.isEnabled()
                && MainActivity.favouritesSwipeRefresh.isEnabled();
    }

    /** Opens the popup menu of a button and picks the item with that title, as a user does. */
    public static void choose(View button, int titleRes) {
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        String title = app().getString(titleRes);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        fail("No menu item " + title);
    }

    /** The view of one card of a list, laid out as the screen shows it. */
    public static View card(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static List<String> titles(List<Cards> cards) {
        List<String> titles = new ArrayList<>();
        for (Cards card : cards) {
            titles.add(card.title);
        }
        return titles;
    }

    /** Signs a new user up directly (the current Parse user becomes that user). */
    public static ParseUser newUser(String alias) throws Exception {
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        String name = uniqueName("u");
        user.setUsername(name);
        user.setPassword(name);
        user.put("alias", alias);
        user.signUp();
        return user;
    }

    /** Logs an existing user in again through LoginActivity. */
    public static ActivityController<MainActivity> login(ParseUser user, double lat, double lng) {
        return login(user.getUsername() + "@gmail.com", lat, lng);
    }

    /** The snackbar the app shows: lets it appear, returns its text. */
    public static String snackbarShown() {
        advance(1000);
        return ((TextView) SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__text)).getText().toString();
    }

    /** Lets the snackbar time out, as it does when nobody taps UNDO. */
    public static void snackbarTimesOut() {
        advance(5000);
    }

    /** A chat between a seller and a buyer about a post, as the chat button saves one. */
    public static ParseObject newChat(ParseObject post, ParseUser seller, ParseUser buyer, boolean notifyBuyer) throws Exception {
        ParseObject chat = new ParseObject("Chats");
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setWriteAccess(seller, true);
        acl.setWriteAccess(buyer, true);
        chat.setACL(acl);
        chat.put("postId", post);
        chat.put("seller", seller);
        chat.put("buyer", buyer);
        chat.put("show_seller", true);
        chat.put("show_buyer", true);
        chat.put("notify_seller", false);
        chat.put("notify_buyer", notifyBuyer);
        chat.put("manualUpdatedAt", new Date());
        chat.save();
        return chat;
    }

    /** The server ends the current user's session, as when it expires: the app's next requests fail. */
    public static void expireSession() throws Exception {
        Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        session.getResult().delete();
    }

    public static int count(String className, String key, Object value) throws Exception {
        return ParseQuery.getQuery(className).whereEqualTo(key, value).count();
    }

    /** A post of the current Parse user, as AddActivity stores one. */
    public static ParseObject newPost(String title, int price, int category, double lat, double lng,
                                      String locality, String postcode, String... tags) throws Exception {
        ParseObject post = new ParseObject("Posts");
        ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
        acl.setPublicReadAccess(true);
        post.setACL(acl);
        post.put("userId", ParseUser.getCurrentUser());
        post.put("title", title);
        post.put("price", price);
        post.put("category", category);
        post.put("tags", Arrays.asList(tags));
        post.put("geolocation", new ParseGeoPoint(lat, lng));
        post.put("locality", locality);
        post.put("postcode", postcode);
        post.put("image", new ParseFile("image.jpg", ("image of " + title).getBytes()));
        post.put("thumb", new ParseFile("thumb.jpg", ("thumb of " + title).getBytes()));
        post.put("manualUpdatedAt", new Date());
        post.save();
        return post;
    }
}
