/*
 * Shows three tabbed card lists (chats, posts and favourites) and fills them from Parse queries
 * whose callbacks end in getCards, or in endFailedQuery when a query fails. Tab buttons, toggles,
 * popup menus, the search box and pull-to-refresh all lead into refreshTab, switchTab or a tab's
 * query method, and that method disables the tab's controls until its callback chain finishes.
 * Nearly all state lives in static fields, so the static methods work out the current tab from
 * which tab button is activated rather than from a parameter. The activity binds to SinchService
 * to hear incoming chat messages. It also runs dialogs for reporting posts, sending suggestions
 * and setting the user's alias, and offers swipe-to-delete with undo and a full-screen image
 * viewer. onCreate must run before any static method, because it assigns every view, list and
 * adapter those methods use.
 */
package com.tornerix.tiik.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseACL;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.messaging.Message;
import com.sinch.android.rtc.messaging.MessageClient;
import com.sinch.android.rtc.messaging.MessageClientListener;
import com.sinch.android.rtc.messaging.MessageDeliveryInfo;
import com.sinch.android.rtc.messaging.MessageFailureInfo;
import com.tornerix.tiik.R;
import com.tornerix.tiik.chats.SinchService;
import com.tornerix.tiik.posts.AddActivity;
import com.tornerix.tiik.posts.Cards;
import com.tornerix.tiik.posts.CardsAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Most members are static, so the static helpers below and callers holding no activity reference
 * share one set of views, lists and flags. A second instance of this activity would overwrite
 * them.
 */
public class MainActivity extends ActionBarActivity {

    // Image + Location
    public static List<Cards> chatsCards, postsCards, favouritesCards;
    /**
     * Each adapter is built in onCreate over the card list of the same tab. Code here changes
     * those lists in place (clear, add, remove) and then calls the adapter's notify methods, so
     * the lists are never reassigned after onCreate.
     */
    public static CardsAdapter chatsAdapter, postsAdapter, favouritesAdapter;
    /**
     * A new popup is built on every click. The fields are kept so onPause can dismiss the
     * distance, sort and extras popups.
     */
    PopupMenu popupCategoryMenu, popupDistanceMenu, popupSortMenu, popupExtrasMenu;
    static ImageButton menuDistanceFromButton, menuSortButton, menuExtrasButton;
    /**
     * onCreate replaces this with an ACL that gives public read access and write access only to
     * the current user. It is attached to every report, suggestion and alias save made here.
     */
    public static ParseACL pACL = new ParseACL();
    public static AutoCompleteTextView searchButton;
    public static ProgressBar loadingProgressBar;
    /**
     * Holds the last decoded full-size image so the long-press handler in setEnlargedImage can
     * compress it to a file without decoding again.
     */
    static Bitmap largeImageBitmap;
    static SubsamplingScaleImageView enlargeImage;
    /**
     * Only the long-press handler opens this stream, and that handler also flushes and closes it.
     */
    static FileOutputStream outputLargeImageStream;
    /**
     * Both animations last 500 ms. Fade-in makes the loading bar visible when it starts and
     * fade-out sets it GONE when it ends, so the bar's visibility follows whichever animation ran
     * last.
     */
    public static AlphaAnimation fadeInBar, fadeOutBar;
    public static RecyclerView chatsRecyclerView, postsRecyclerView, favouritesRecyclerView;
    public static StaggeredGridLayoutManager chatsLayoutManager, postsLayoutManager, favouritesLayoutManager;
    /**
     * Gives a 50 ms buzz as feedback when saving the enlarged image succeeds or fails.
     */
    static Vibrator vibrate;
    /**
     * The last toast shown by the image-save handler. It is cancelled before a new one is made, so
     * repeated long presses replace the message instead of queueing several.
     */
    static Toast toastObj;

    // Messages
    static boolean activityPaused = false;
    /**
     * onServiceConnected registers chatClientListenerMain with the bound service. onDestroy
     * removes the listener and unbinds through these same instances.
     */
    ServiceConnection serviceConnectionMain = new MyServiceConnection();
    ChatClientListener chatClientListenerMain = new ChatClientListener();
    /**
     * Stays null until onServiceConnected runs and becomes null again on disconnect, so onDestroy
     * checks it before removing the listener.
     */
    SinchService.SinchServiceInterface sinchServiceMain;
    /**
     * The application context, set at the start of onCreate. Static methods use it for resources,
     * toasts, the dialog EditTexts and the Snackbar builder.
     */
    public static Context con;

    // Main (Posts)
    public static String postsStr, chatsStr, favouritesStr, currentUserId, currentUserAlias, currencySymbol;
    /**
     * Read once from the launching intent's extras in onCreate, with 0 when an extra is absent.
     * getPostParseQuery builds the centre of its distance search from these values.
     */
    static double locationOfUser_latitude, locationOfUser_longitude;
    /**
     * initialSearchDoneBool drives the startup chain: the first My Posts load sets it to true and
     * then refreshes the posts tab. inSearchBool is true while a tab shows results filtered by a
     * search term, and onBackPressed clears that filter. inTagSearchBool is reset to false when
     * the search box is touched.
     */
    public static boolean initialSearchDoneBool = false, found = false, inSearchBool = false, inTagSearchBool = false;
    /**
     * When set to true, the next onResume reloads the favourites tab once and clears the flag.
     */
    public static boolean editDoneBool = false;
    public static TextView noChatsText, noPostsText, noFavouritesText;
    public static TextView noChatsWhyNotText, noPostsWhyNotText, noFavouritesWhyNotText;
    public static ImageView noPostsLocationOutlineImg;
    /**
     * Category codes are written to the Posts "category" field when filtering, and 0 means no
     * category filter. The tens digit groups related categories, for example 21 to 24 for the
     * gaming and electronics group.
     */
    public static int mensClothingInt = 11, womensClothingInt = 12, kidsClothingToysInt = 13, videoGamingInt = 21, phonesTabletsInt = 22, pcsLaptopsInt = 23, gadgetsCamerasInt = 24;
    public static int sportsFitnessInt = 31, furnitureHomeInt = 32, rentAccommodationInt = 33, vehiclesTransportInt = 41, freebiesSwapsInt = 42;
    public static ImageButton tabChatsButton, tabPostsButton, tabFavouritesButton;
    static FrameLayout chatsFrame, postsFrame, favouritesFrame;
    /**
     * Caps the chat, post and favourite post queries at 300 results each.
     */
    public static int queryAbsoluteLimit = 300;
    /**
     * The selected tab's top padding and bottom margin, in whole pixels, taken from a dimension
     * resource in onCreate.
     */
    static int underlinePaddingMarginValuePX;
    public static ParseQuery<ParseObject> queryUserAlias;
    public static String searchTermStr = "";
    /**
     * The ellipsis ends every search hint. noPostsStr starts the no-results text, for example "No
     * Posts within 5 Miles" followed by the ellipsis.
     */
    static String ellipsisCharacter = "\u2026", noPostsStr = "No Posts within ";
    /**
     * Parallel lists filled from one chats query. Index i in each list refers to the same chat, in
     * the query's order by manualUpdatedAt, newest first. populateRecyclerView relies on this
     * shared indexing when it builds chat cards.
     */
    public static ArrayList<String> chatPostIdArr, chatIdArr, chatSellerArr, chatBuyerArr, chatSellerAliasArr, chatBuyerAliasArr;
    /**
     * The chat posts reordered so that entry i is the post of chat i in chatPostIdArr.
     */
    public static List<ParseObject> sortedChatListObject;
    public static ArrayList<Date> chatLastManualUpdatedArr;
    /**
     * Records, for each matched row, the index the match had in the server result. It is cleared
     * before each matching pass.
     */
    public static ArrayList<Integer> sortingDoneIntsArr;
    public static ArrayList<Boolean> chatNotifySellerArr, chatNotifyBuyerArr;
    /**
     * The last choices from the distance and sort menus. They are copied into distanceGet and
     * sortGet, which getPostParseQuery reads. Posts start at a 5-mile radius with sortGet 0, which
     * adds no order clause.
     */
    static int distanceInt, sortInt;
    public static int distanceGet = 5, sortGet = 0;
    /**
     * Filter state per tab. Chats use 0 for buying and selling, 1 for buying only and 2 for
     * selling only. Posts use a category code, with 0 for all. Favourites use 1 for My Posts and 2
     * for My Favourites.
     */
    public static int categoryChats = 0, categoryPosts = 0, categoryFavourites = 0;
    /**
     * Ids of the posts in the latest My Posts load, the latest favourite post load, and the
     * Favourites rows, in that order.
     */
    public static ArrayList<String> myPostPostIdArr, favouritePostIdArr, favArr;
    /**
     * Kept as fields so the nested callbacks can reuse them. queryChat in particular gets an extra
     * objectId constraint after the first chat query returns.
     */
    static ParseQuery<ParseObject> queryPost, queryChat, queryChatSelling, queryChatBuying, queryChatCombined, queryTag, queryFavourite, queryFavouriteMyFavs;
    static ParseQuery<ParseObject> querySearchCombined, reportQuery;
    public static ParseGeoPoint geoParsePost;
    /**
     * Two toggle pairs that act like radio buttons through chatChangeChecker and
     * favouriteChangeChecker. The query methods disable them while a load runs.
     */
    public static ToggleButton togBuyingChat, togSellingChat, togFavouriteMyPosts, togFavouriteMyFavs;
    static LinearLayout tabLayout, toolbarChats, toolbarFavourites;
    static Toolbar tb;
    static Button categoryAnchor, submitAlias;
    /**
     * Layout params shared by every tab button and swapped by setTabActive and setTabDeactive. All
     * three buttons have weight 1, so they split the row equally.
     */
    static LinearLayout.LayoutParams tabMarginParamsSelected, tabMarginParamsUnselected;
    /**
     * Rebuilt on each query as the list of sub-queries joined with ParseQuery.or.
     */
    static List<ParseQuery<ParseObject>> queryCombinedSearchList;
    static List<ParseQuery<ParseObject>> queryChatCombinedList;

    // Sorting
    public static String mensClothingStr, womensClothingStr, kidsClothingToysStr;
    public static String videoGamingStr, phonesTabletsStr, pcsLaptopsStr, gadgetsCamerasStr;
    public static String sportsFitnessStr, furnitureHomeStr, rentAccommodationStr, vehiclesTransportStr, freebiesSwapsStr;
    /**
     * Labels for the chat and favourite filters, used in the search hints.
     */
    public static String buyingStr, sellingStr, myPostsStr, myFavouritesStr;

    // Notifications
    static ImageView chatTabNotification;

    // Reports + Suggestions
    static final int reportMAXBeforeDeletion = 4;
    /**
     * A tab may hold one set of report, suggestion and alias dialogs at a time. Each call to
     * reportUser, suggestion or userAlias builds new ones and stores them here so onPause and
     * onResume can reach them.
     */
    public static ProgressDialog reportProgressDialog, suggestionProgressDialog, aliasProgressDialog;
    public static AlertDialog.Builder reportDialogBuilder, doneDialogBuilder;
    public static AlertDialog.Builder suggestionDialogBuilder, doneSuggestionDialogBuilder, aliasDialogBuilder, doneAliasDialogBuilder;
    public static AlertDialog reportAlert = null, doneReportAlert = null;
    /**
     * True from the moment the report confirmation opens until the report finishes or is declined.
     * While it stays true, onResume shows reportAlert again.
     */
    public static Boolean currentlyReportingBool = false;
    public static AlertDialog suggestionAlert = null, doneSuggestionAlert = null;
    /**
     * True while an alias is still required or being edited. While it stays true, onResume shows
     * the alias dialog again.
     */
    public static Boolean gettingAliasBool = false;
    static EditText suggestionEditText, aliasEditText;
    static String suggestionInputStr = "";
    /**
     * The length limit for the suggestion box, set to 30 for category suggestions and 100 for
     * feedback.
     */
    static int maxCharacterLength = 0;
    static String suggestionTitleStr = "";
    public static AlertDialog aliasAlert = null, doneAliasAlert = null;
    static String aliasInputStr = "";
    /**
     * Aliases are limited to 10 characters by an InputFilter on the alias box.
     */
    static int maxCharacterLengthAlias = 0;
    static String aliasTitleStr = "";

    // Snackbar
    public static SwipeRefreshLayout chatsSwipeRefresh, postsSwipeRefresh, favouritesSwipeRefresh;
    /**
     * The card removed by the last swipe, kept so UNDO can put it back at its old position.
     * Because it is static, a newer swipe replaces it.
     */
    static Cards currentCard;
    /**
     * The frame and RecyclerView of the tab that owns the current snackbar, chosen in
     * snackBarMethod from the activated tab.
     */
    static FrameLayout snackFl;
    static RecyclerView snackRv;
    static String snackStr;
    /**
     * Set to true by the snackbar's UNDO action so onDismissed restores the controls instead of
     * deleting from Parse. onDismissed then sets it back to false.
     */
    static boolean restored = false;

    Intent intentHelp;

    /**
     * Builds the whole screen. It wires every control to the shared static state, then starts the
     * first loads. Chats load alone, while favourites, then My Posts, then posts load in a chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_main);
        // Assigned first because setTabActive, the dialogs and the query callbacks all read
        // resources through it.
        con = getApplicationContext();

        // Stay in the Main only if a User is already logged in, otherwise close the app
        if(ParseUser.getCurrentUser() != null)
        {
            // Every query here filters or writes by this id, so it must be set before any
            // refreshTab call below.
            currentUserId = ParseUser.getCurrentUser().getObjectId();
        }
        else
        {
            finish();
            // Ending the process means nothing below runs without a logged-in user.
            System.exit(0);
        }

        // Create the ACL used for all Saved Data
        pACL = new ParseACL();
        // Reports, suggestions and aliases saved with this ACL are readable by anyone but editable
        // only by the user who saved them.
        pACL.setPublicReadAccess(true);
        pACL.setWriteAccess(ParseUser.getCurrentUser(), true);

        // Start up the SINCH service to prepare for Chats
        bindService(new Intent(this, SinchService.class), serviceConnectionMain, BIND_AUTO_CREATE);

        // Inflate the Tab notification icon
        chatTabNotification = (ImageView) findViewById(R.id.tabNotification);

        // The toolbar is installed as the action bar. setEnlargedImage hides it and
        // removeEnlargedImage shows it again.
        tb = (Toolbar) findViewById(R.id.toolbarWidget);
        setSupportActionBar(tb);
        toolbarChats = (LinearLayout) findViewById(R.id.toolbarChatButtons);
        toolbarFavourites = (LinearLayout) findViewById(R.id.toolbarFavouriteButtons);

        vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Create the three ArrayList of Card to be used in their respective RecyclerView
        chatsCards = new ArrayList<>();
        // The lists must exist before the adapters below are built over them.
        postsCards = new ArrayList<>();
        favouritesCards = new ArrayList<>();

        // Parse Analytics initiate
        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        // Set up categories to be used
        categoryAnchor = (Button) findViewById(R.id.categoryButton);
        // Category labels come from resources. The category popup is matched against these exact
        // strings, and setPostsSearchHint shortens them for the hint.
        mensClothingStr = getResources().getString(R.string.catMensClothingStrRes);
        womensClothingStr = getResources().getString(R.string.catWomensClothingStrRes);
        kidsClothingToysStr = getResources().getString(R.string.catKidsClothingToysStrRes);
        videoGamingStr = getResources().getString(R.string.catVideoGamingStrRes);
        phonesTabletsStr = getResources().getString(R.string.catPhonesTabletsStrRes);
        pcsLaptopsStr = getResources().getString(R.string.catPCsLaptopsStrRes);
        gadgetsCamerasStr = getResources().getString(R.string.catGadgetsCamerasStrRes);
        sportsFitnessStr = getResources().getString(R.string.catSportsFitnessStrRes);
        furnitureHomeStr = getResources().getString(R.string.catFurnitureHomeStrRes);
        rentAccommodationStr = getResources().getString(R.string.catRentAccommodationStrRes);
        vehiclesTransportStr = getResources().getString(R.string.catVehiclesTransportStrRes);
        freebiesSwapsStr = getResources().getString(R.string.catFreebiesSwapsStrRes);
        // Opens the category popup. Picking an item sets categoryPosts and reloads the posts tab.
        categoryAnchor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                popupCategoryMenu = new PopupMenu(MainActivity.this, categoryAnchor);
                popupCategoryMenu.getMenuInflater().inflate(R.menu.m_category_menu, popupCategoryMenu.getMenu());
                popupCategoryMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The button shows the chosen title. categoryPosts is then found by
                        // comparing that title with the loaded labels, so a menu title that
                        // matches none of them leaves categoryPosts unchanged.
                        categoryAnchor.setText(item.getTitle());

                        if (item.getTitle().toString().equals(getResources().getString(R.string.catAllStrRes))) {
                            categoryPosts = 0;
                        } else if (item.getTitle().toString().equals(mensClothingStr)) {
                            categoryPosts = mensClothingInt;
                        } else if (item.getTitle().toString().equals(womensClothingStr)) {
                            categoryPosts = womensClothingInt;
                        } else if (item.getTitle().toString().equals(kidsClothingToysStr)) {
                            categoryPosts = kidsClothingToysInt;
                        } else if (item.getTitle().toString().equals(videoGamingStr)) {
                            categoryPosts = videoGamingInt;
                        } else if (item.getTitle().toString().equals(phonesTabletsStr)) {
                            categoryPosts = phonesTabletsInt;
                        } else if (item.getTitle().toString().equals(pcsLaptopsStr)) {
                            categoryPosts = pcsLaptopsInt;
                        } else if (item.getTitle().toString().equals(gadgetsCamerasStr)) {
                            categoryPosts = gadgetsCamerasInt;
                        } else if (item.getTitle().toString().equals(sportsFitnessStr)) {
                            categoryPosts = sportsFitnessInt;
                        } else if (item.getTitle().toString().equals(furnitureHomeStr)) {
                            categoryPosts = furnitureHomeInt;
                        } else if (item.getTitle().toString().equals(rentAccommodationStr)) {
                            categoryPosts = rentAccommodationInt;
                        } else if (item.getTitle().toString().equals(vehiclesTransportStr)) {
                            categoryPosts = vehiclesTransportInt;
                        } else if (item.getTitle().toString().equals(freebiesSwapsStr)) {
                            categoryPosts = freebiesSwapsInt;
                        }

                        // Blocks a second pick while the reload runs. getPostParseQuery's callback
                        // or endFailedQuery makes the button clickable again.
                        categoryAnchor.setClickable(false);

                        // Reloads posts with the new category without calling switchTab. The hint
                        // is reset afterwards because refreshTab has already read any search term.
                        refreshTab(2);
                        setPostsSearchHint();

                        return true;
                    }
                });
                popupCategoryMenu.show();
            }
        });

        // Initialise search edit text
        searchButton = (AutoCompleteTextView) findViewById(R.id.inSearch);

        // Vars for the Distance button
        menuDistanceFromButton = (ImageButton) findViewById(R.id.buttonDistance);
        // Each distance option sets the radius and an icon showing it. The 20-mile option uses the
        // plus icon.
        menuDistanceFromButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                popupDistanceMenu = new PopupMenu(MainActivity.this, menuDistanceFromButton);
                popupDistanceMenu.getMenuInflater().inflate(R.menu.m_distance_menu, popupDistanceMenu.getMenu());
                popupDistanceMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getTitle().toString().equals(getResources().getString(R.string.searchDistance1Mile))) {
                            distanceInt = 1;
                            menuDistanceFromButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_on_black_18dp_1));
                        } else if (item.getTitle().toString().equals(getResources().getString(R.string.searchDistance3Mile))) {
                            distanceInt = 3;
                            menuDistanceFromButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_on_black_18dp_3));
                        } else if (item.getTitle().toString().equals(getResources().getString(R.string.searchDistance5Mile))) {
                            distanceInt = 5;
                            menuDistanceFromButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_on_black_18dp_5));
                        } else if (item.getTitle().toString().equals(getResources().getString(R.string.searchDistance20Mile))) {
                            distanceInt = 20;
                            menuDistanceFromButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_on_black_18dp_plus));
                        }

                        // The radius in miles passed to whereWithinMiles. An unmatched title
                        // leaves distanceInt at its previous value.
                        distanceGet = distanceInt;
                        // Reloads posts and also brings the posts tab to the front with the
                        // matching button states.
                        switchTabGetPosts();
                        setPostsSearchHint();
                        return true;
                    }
                });
                popupDistanceMenu.show();
            }
        });

        menuSortButton = (ImageButton) findViewById(R.id.buttonSort);
        menuSortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                popupSortMenu = new PopupMenu(MainActivity.this, menuSortButton);
                popupSortMenu.getMenuInflater().inflate(R.menu.m_sort_menu, popupSortMenu.getMenu());
                popupSortMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getTitle().toString().equals(getResources().getString(R.string.searchSortDistance))) {
                            // Sort codes: 1 is distance, 2 is latest, 3 is price ascending and 4
                            // is price descending. getPostParseQuery adds an order clause only for
                            // 2, 3 and 4.
                            sortInt = 1;
                        } else if (item.getTitle().toString().equals(getResources().getString(R.string.searchSortLatest))) {
                            sortInt = 2;
                        } else if (item.getTitle().toString().equals(getResources().getString(R.string.searchSortPriceAscending))) {
                            sortInt = 3;
                        } else if (item.getTitle().toString().equals(getResources().getString(R.string.searchSortPriceDescending))) {
                            sortInt = 4;
                        }

                        sortGet = sortInt;
                        switchTabGetPosts();
                        setPostsSearchHint();
                        return true;
                    }
                });
                popupSortMenu.show();
            }
        });

        menuExtrasButton = (ImageButton) findViewById(R.id.buttonExtras);

        // Create the Intent to view the HelpActivity
        intentHelp = new Intent(getApplicationContext(), HelpActivity.class);

        menuExtrasButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                popupExtrasMenu = new PopupMenu(MainActivity.this, menuExtrasButton);
                popupExtrasMenu.getMenuInflater().inflate(R.menu.m_extras_menu, popupExtrasMenu.getMenu());
                popupExtrasMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getTitle().toString().equals(getResources().getString(R.string.extraSuggestCategory))) {
                            // suggestion(1) asks for a category suggestion and suggestion(2) asks
                            // for general feedback. userAlias(2) opens the alias dialog in its
                            // cancellable change mode.
                            suggestion(1);
                        } else if (item.getTitle().toString().equals(getResources().getString(R.string.extraOfferFeedback))) {
                            suggestion(2);
                        } else if (item.getTitle().toString().equals(getResources().getString(R.string.extraChangeAlias))) {
                            userAlias(2);
                        } else if (item.getTitle().toString().equals(getResources().getString(R.string.extraShowInstructions))) {
                            startActivity(intentHelp);
                            // The help screen opens with the same slide transition the add-post
                            // button uses.
                            overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                        }

                        return true;
                    }
                });
                popupExtrasMenu.show();
            }
        });

        // Initialise image to be enlarged
        enlargeImage = (SubsamplingScaleImageView) findViewById(R.id.enlargedImage);

        // Initialize layout to be adjusted on big image click
        tabLayout = (LinearLayout) findViewById(R.id.tabLinearLayout);

        // Get User's location
        locationOfUser_latitude = getIntent().getDoubleExtra("USER_LATITUDE", 0);
        // These values are read once. The user's location does not change while this activity
        // lives.
        locationOfUser_longitude = getIntent().getDoubleExtra("USER_LONGITUDE", 0);

        // Set up app's initial tab setup
        chatsStr = getResources().getString(R.string.tabChatsStrRes);
        // Tab names and filter labels used to build the search hints.
        postsStr = getResources().getString(R.string.tabPostsStrRes);
        favouritesStr = getResources().getString(R.string.tabFavouritesStrRes);
        buyingStr = getResources().getString(R.string.catBuyingStrRes);
        sellingStr = getResources().getString(R.string.catSellingStrRes);
        myPostsStr = getResources().getString(R.string.catMyPostsStrRes);
        myFavouritesStr = getResources().getString(R.string.catMyFavouritesStrRes);
        tabChatsButton = (ImageButton) findViewById(R.id.tabChats);
        tabPostsButton = (ImageButton) findViewById(R.id.tabPosts);
        tabFavouritesButton = (ImageButton) findViewById(R.id.tabFavourites);
        chatsFrame = (FrameLayout) findViewById(R.id.chatsFrameLayout);
        postsFrame = (FrameLayout) findViewById(R.id.postsFrameLayout);
        favouritesFrame = (FrameLayout) findViewById(R.id.favouritesFrameLayout);

        // Preset the selected layout variables to be swapped during operation of the Tabs
        underlinePaddingMarginValuePX = (int) getResources().getDimension(R.dimen.dimTabSelected);
        // Weight 1 with WRAP_CONTENT width lets the three tab buttons share the row width. The
        // selected params add a bottom margin equal to the top padding that setTabActive gives the
        // button.
        tabMarginParamsSelected = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        tabMarginParamsSelected.setMargins(0, 0, 0, underlinePaddingMarginValuePX);
        tabMarginParamsUnselected = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        tabMarginParamsUnselected.setMargins(0, 0, 0, 0);

        // Animate the Tab selection
        tabPostsButton.setActivated(true);
        // The posts tab is marked active at start without calling switchTab, so the first visible
        // frame comes from the layout. Clicking an already activated tab does nothing.
        tabChatsButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!tabChatsButton.isActivated())
                {
                    setTabActive(tabChatsButton);
                    setChatsSearchHint();
                    setTabDeactive(tabPostsButton);
                    setTabDeactive(tabFavouritesButton);

                    // The chats tab reloads each time it is opened. The posts and favourites tabs
                    // only switch frames and keep their cards.
                    refreshTab(1);

                    // Disable button to prevent SwipeRefresh from being double-called
                    tabChatsButton.setClickable(false);

                    // The chats frame is shown while the reload runs. The red notification dot is
                    // hidden by switchTab.
                    switchTab(1);
                }
            }
        });
        tabPostsButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!tabPostsButton.isActivated())
                {
                    setTabActive(tabPostsButton);
                    setPostsSearchHint();
                    setTabDeactive(tabChatsButton);
                    setTabDeactive(tabFavouritesButton);

                    // No reload here; the posts cards from the last query stay as they were.
                    switchTab(2);
                }
            }
        });
        tabFavouritesButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!tabFavouritesButton.isActivated())
                {
                    setTabActive(tabFavouritesButton);
                    setFavouritesSearchHint();
                    setTabDeactive(tabChatsButton);
                    setTabDeactive(tabPostsButton);

                    switchTab(3);
                }
            }
        });

        // Initializing text
        noChatsText = (TextView) findViewById(R.id.noChatsTextView);
        // The empty-state texts double as tab markers. getCards and populateRecyclerView compare
        // their text with resource strings to tell which tab they are filling.
        noPostsText = (TextView) findViewById(R.id.noPostsTextView);
        noFavouritesText = (TextView) findViewById(R.id.noFavouritesTextView);
        noChatsWhyNotText = (TextView) findViewById(R.id.noChatsWhyNotTextView);
        noPostsWhyNotText = (TextView) findViewById(R.id.noPostsWhyNotTextView);
        noPostsLocationOutlineImg = (ImageView) findViewById(R.id.noPostsOutlineImageView);
        noFavouritesWhyNotText = (TextView) findViewById(R.id.noFavouritesWhyNotTextView);

        // Set up RecyclerViews
        int numberOfStaggeredColumns = 2;
        // Large and extra-large screens get four staggered columns; other screens get two.
        if(isTablet(this))
        {
            numberOfStaggeredColumns = 4;
        }

        chatsLayoutManager = new StaggeredGridLayoutManager(numberOfStaggeredColumns, StaggeredGridLayoutManager.VERTICAL);
        postsLayoutManager = new StaggeredGridLayoutManager(numberOfStaggeredColumns, StaggeredGridLayoutManager.VERTICAL);
        favouritesLayoutManager = new StaggeredGridLayoutManager(numberOfStaggeredColumns, StaggeredGridLayoutManager.VERTICAL);

        chatsRecyclerView = (RecyclerView) findViewById(R.id.chatsRecyclerView);
        // The three RecyclerViews are set up the same way. Each layout manager is used by one view
        // only, so each tab has its own.
        chatsRecyclerView.setHasFixedSize(true);
        chatsAdapter = new CardsAdapter(this, chatsCards);
        chatsRecyclerView.setAdapter(chatsAdapter);
        chatsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        chatsRecyclerView.setLayoutManager(chatsLayoutManager);

        postsRecyclerView = (RecyclerView) findViewById(R.id.postsRecyclerView);
        postsRecyclerView.setHasFixedSize(true);
        postsAdapter = new CardsAdapter(this, postsCards);
        postsRecyclerView.setAdapter(postsAdapter);
        postsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        postsRecyclerView.setLayoutManager(postsLayoutManager);

        favouritesRecyclerView = (RecyclerView) findViewById(R.id.favouritesRecyclerView);
        favouritesRecyclerView.setHasFixedSize(true);
        favouritesAdapter = new CardsAdapter(this, favouritesCards);
        favouritesRecyclerView.setAdapter(favouritesAdapter);
        favouritesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        favouritesRecyclerView.setLayoutManager(favouritesLayoutManager);

        // Set up text listener to manage clicking of the search field
        searchButton.setOnTouchListener(new View.OnTouchListener() {
            // Touching the search box leaves tag-search mode by putting back the category hint,
            // and shows the cursor. Returning false lets the view still handle the touch to take
            // focus.
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(inTagSearchBool)
                {
                    setPostsSearchHint();
                    inTagSearchBool = false;
                }

                searchButton.setCursorVisible(true);
                return false;
            }
        });

        searchButton.setOnEditorActionListener(new AutoCompleteTextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                // Only the keyboard's search action runs a search. The trimmed, upper-cased text
                // is stored in searchTermStr for the active tab's query to read and then clear.
                if (arg1 == EditorInfo.IME_ACTION_SEARCH) {
                    //Set the search term
                    searchTermStr = searchButton.getText().toString().trim().toUpperCase();

                    //submit a DB search
                    searchButton.setCursorVisible(false);
                    // The search goes to whichever tab is activated. The query sets inSearchBool
                    // so that Back can clear the filter.
                    if (tabChatsButton.isActivated())
                        refreshTab(1);
                    else if (tabPostsButton.isActivated())
                        refreshTab(2);
                    else if (tabFavouritesButton.isActivated())
                        refreshTab(3);

                    // Hide Keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The keyboard is hidden through the window's token, because focus may not be
                    // on the search box any more.
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }

                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs.
                return false;
            }
        });

        // Progress Bar
        loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);

        // Fade-out starts when a load ends without a pull-to-refresh spinner. Setting the bar GONE
        // at the end keeps it from taking touches while invisible.
        fadeOutBar = new AlphaAnimation(1.0f, 0.0f);
        fadeOutBar.setDuration(500);
        fadeOutBar.setAnimationListener(new AlphaAnimation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Fade-in is started by refreshTab before every query, so the bar is visible while the
        // first callback is awaited.
        fadeInBar = new AlphaAnimation(0.0f , 1.0f);
        fadeInBar.setDuration(500);
        fadeInBar.setAnimationListener(new AlphaAnimation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Set up add new post button
        ImageButton addNewPostButton = (ImageButton) findViewById(R.id.addNewButton);

        addNewPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentAdd = new Intent(getApplicationContext(), AddActivity.class);

                // An empty POST_ID marks the add screen as creating a new post. Request code 1
                // routes the result to onActivityResult.
                intentAdd.putExtra("POST_ID", "");

                // 1 is passed for new Post
                startActivityForResult(intentAdd, 1);
                overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
            }
        });

        // Pull to Refresh
        chatsSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.chatsSwipeRefreshContainer);
        // Pull-to-refresh calls the query method directly instead of refreshTab, so no fade-in
        // plays. getCards then stops the spinner instead of fading the bar out. The hint is reset
        // after the query has already read any search term.
        chatsSwipeRefresh.setColorSchemeResources(R.color.tiik_action, R.color.tiik_main);
        chatsSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Trigger the refresh of just the Chats and re-enable the button
                getChatParseQuery();
                setChatsSearchHint();
            }
        });

        // Same pattern for posts. The current category, distance and sort settings are reused.
        postsSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.postsSwipeRefreshContainer);
        postsSwipeRefresh.setColorSchemeResources(R.color.tiik_action, R.color.tiik_main);
        postsSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Trigger the refresh of just the Posts and re-enable the button
                getPostParseQuery();
                setPostsSearchHint();
            }
        });

        // Same pattern for favourites, using whichever of My Posts or My Favourites
        // categoryFavourites selects.
        favouritesSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.favouritesSwipeRefreshContainer);
        favouritesSwipeRefresh.setColorSchemeResources(R.color.tiik_action, R.color.tiik_main);
        favouritesSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Trigger the refresh of just the Favourites and re-enable the button
                getFavouriteParseQuery();
                setFavouritesSearchHint();
            }
        });

        // Chat Category Toggle Button Assignment
        togBuyingChat = (ToggleButton) findViewById(R.id.catBuyingChats);
        togSellingChat = (ToggleButton) findViewById(R.id.catSellingChats);
        // Both chat toggles share one listener, which keeps at most one of them checked.
        togBuyingChat.setOnCheckedChangeListener(chatChangeChecker);
        togSellingChat.setOnCheckedChangeListener(chatChangeChecker);

        // Favourite Category Toggle Button Assignment
        togFavouriteMyPosts = (ToggleButton) findViewById(R.id.catMyPosts);
        togFavouriteMyFavs = (ToggleButton) findViewById(R.id.catMyFavs);
        // Both favourite toggles share one listener, which switches between My Posts and My
        // Favourites.
        togFavouriteMyPosts.setOnCheckedChangeListener(favouriteChangeChecker);
        togFavouriteMyFavs.setOnCheckedChangeListener(favouriteChangeChecker);

        // Default Currency
        Locale currentLocale = getResources().getConfiguration().locale;
        // GBP is the fallback. A locale whose currency cannot be found makes getInstance throw,
        // and the catch keeps the fallback.
        Currency userCurrency = Currency.getInstance("GBP");
        try
        {
            userCurrency = Currency.getInstance(currentLocale);
        }
        catch(Exception e)
        {
            //do nothing
        }
        // The symbol is put in front of every card price by populateRecyclerView.
        currencySymbol = userCurrency.getSymbol();

        // Initialise all relevant ArrayList
        chatPostIdArr = new ArrayList<>();
        // These lists are cleared and refilled by the query callbacks, never reassigned, so they
        // must exist before the first refreshTab.
        chatIdArr = new ArrayList<>();
        chatSellerArr = new ArrayList<>();
        chatBuyerArr = new ArrayList<>();
        chatNotifySellerArr = new ArrayList<>();
        chatNotifyBuyerArr = new ArrayList<>();
        chatLastManualUpdatedArr = new ArrayList<>();
        chatSellerAliasArr = new ArrayList<>();
        chatBuyerAliasArr = new ArrayList<>();
        sortingDoneIntsArr = new ArrayList<>();
        sortedChatListObject = new ArrayList<>();
        queryChatCombinedList = new ArrayList<>();
        queryCombinedSearchList = new ArrayList<>();

        favArr = new ArrayList<>();
        myPostPostIdArr = new ArrayList<>();
        favouritePostIdArr = new ArrayList<>();

        // First run Chat query
        refreshTab(1);

        // The next concurrent functions will load the following two tabs' first screen
        initialSearchDoneBool = false;

        // Set button to My Favourites
        categoryFavourites = 2;
        // Two loads start at once: chats alone, and favourites in My Favourites mode. The
        // favourites callback then switches to My Posts and reloads, and that My Posts callback
        // sets initialSearchDoneBool and loads the posts tab.
        refreshTab(3);

        // Check if first launch of TIIK
        if(getIntent().getBooleanExtra("FIRST_LAUNCH", false))
        {
            // Load the help activity
            startActivity(intentHelp);
            // On first launch the help screen opens over this activity.
            overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
        }

        // Get Alias from current User
        if(ParseUser.getCurrentUser().getString("alias") == null)
        {
            // With no stored alias, the dialog opens in mode 1. That mode has no cancel button and
            // stays open until a non-empty alias is submitted.
            userAlias(1);
        }
        else
        {
            // A stored alias is copied into the static field for the chat code to use.
            currentUserAlias = ParseUser.getCurrentUser().getString("alias");
        }

    }

    public static boolean isTablet(Context context) {
        // True for the LARGE and XLARGE screen-size buckets, which come after SMALL and NORMAL in
        // the masked screenLayout value.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Used after a distance or sort change. It reloads posts and then makes the posts tab the
     * visible, activated one.
     */
    public static void switchTabGetPosts()
    {
        refreshTab(2);
        switchTab(2);
        setTabActive(tabPostsButton);
        setTabDeactive(tabChatsButton);
        setTabDeactive(tabFavouritesButton);
    }

    // Tabs
    CompoundButton.OnCheckedChangeListener chatChangeChecker = new CompoundButton.OnCheckedChangeListener() {
        // Checking one chat toggle unchecks the other, and that nested call arrives with isChecked
        // false while one toggle is still on, so it reloads nothing. For example, checking Selling
        // while Buying is on sets categoryChats to 2 and runs exactly one reload. Unchecking the
        // only checked toggle sets categoryChats to 0, which shows both kinds of chat.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked)
            {
                // Ensure only one Toggle is ON
                if (buttonView == togBuyingChat)
                {
                    togSellingChat.setChecked(false);
                    categoryChats = 1;
                }
                if (buttonView == togSellingChat)
                {
                    togBuyingChat.setChecked(false);
                    categoryChats = 2;
                }

                refreshTab(1);

                // Disable button to prevent SwipeRefresh from being double-called
                togBuyingChat.setClickable(false);
                // Both toggles stay unclickable until getChatParseQuery's chain ends, in getCards
                // or in endFailedQuery.
                togSellingChat.setClickable(false);
            }
            else
            {
                // If neither Toggle is checked
                if(!togBuyingChat.isChecked() && !togSellingChat.isChecked())
                {
                    categoryChats = 0;
                    refreshTab(1);

                    // Disable button to prevent SwipeRefresh from being double-called
                    togBuyingChat.setClickable(false);
                    togSellingChat.setClickable(false);
                }
            }

            // Runs on every change, including the nested uncheck, so the hint follows
            // categoryChats.
            setChatsSearchHint();
        }
    };
    CompoundButton.OnCheckedChangeListener favouriteChangeChecker = new CompoundButton.OnCheckedChangeListener() {
        // Works like the chat listener, except that unchecking never reloads. categoryFavourites
        // keeps its last value, so one of the two modes is always in force.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked)
            {
                // Ensure only one Toggle is ON
                if(buttonView == togFavouriteMyPosts)
                {
                    togFavouriteMyFavs.setChecked(false);
                    categoryFavourites = 1;
                }
                if(buttonView == togFavouriteMyFavs)
                {
                    togFavouriteMyPosts.setChecked(false);
                    categoryFavourites = 2;
                }

                refreshTab(3);

                // Disable button to prevent SwipeRefresh from being double-called
                togFavouriteMyFavs.setClickable(false);
                // Both toggles are locked during the load. The callback then unlocks only the
                // toggle that is not selected.
                togFavouriteMyPosts.setClickable(false);
            }

            setFavouritesSearchHint();
        }
    };

    // Swipe/Snackbar Delete
    public static void snackBarMethod(String snackTitle, final String pId, final String uId, final ImageButton but, final int pos, final int type, final String cId)
    {
        // A swiped card is removed at once and deleted from Parse only if the snackbar is
        // dismissed without UNDO. type picks the delete call: 10 deletes a chat, 31 one of the
        // user's posts and 32 a favourite. While the snackbar shows, the tab's toggles and
        // pull-to-refresh are disabled so the list cannot reload under the pending removal.
        if(tabChatsButton.isActivated())
        {
            snackRv = chatsRecyclerView;
            snackFl = chatsFrame;
            snackStr = " was removed from Chats.";
            togBuyingChat.setClickable(false);
            togSellingChat.setClickable(false);
            chatsSwipeRefresh.setEnabled(false);
            tabChatsButton.setClickable(false);
            // The card is captured before deleteCardRow removes it, so UNDO can reinsert the same
            // object.
            currentCard = chatsCards.get(pos);
        }
        else if(tabFavouritesButton.isActivated())
        {
            snackRv = favouritesRecyclerView;
            snackFl = favouritesFrame;
            togFavouriteMyPosts.setClickable(false);
            togFavouriteMyFavs.setClickable(false);
            favouritesSwipeRefresh.setEnabled(false);
            // The message names the list the card left, which depends on the favourites mode.
            if(categoryFavourites == 1)
                snackStr = " was removed from My Posts.";
            else if(categoryFavourites == 2)
                snackStr = " was removed from Favourites.";
            currentCard = favouritesCards.get(pos);
        }

        // The snackbar goes through SnackbarManager, which keeps one snackbar at a time. getCards,
        // switchTab and onPause dismiss it before the lists change.
        SnackbarManager.show(
                Snackbar.with(con)
                    .text(snackTitle + snackStr)
                    .color(con.getResources().getColor(R.color.tiik_main))
                    .textColor(Color.WHITE)
                    .actionLabel("UNDO")
                    .actionColor(Color.WHITE)
                    .type(SnackbarType.MULTI_LINE)
                    .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                    .attachToRecyclerView(snackRv)
                    .actionListener(new ActionClickListener() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            restored = true;
                            // Puts the card back at its old index, in the list of whichever tab is
                            // activated at that moment.
                            restoreCardRow(pos, currentCard);
                        }
                    })
                    .eventListener(new EventListener() {
                        // The data is deleted from Parse only once the snackbar is dismissed without an undo
                        @Override
                        public void onShow(Snackbar snackbar) {
                        }

                        // The row is removed only once the snackbar is on screen, so the card and
                        // the snackbar appear together.
                        @Override
                        public void onShown(Snackbar snackbar) {
                            // Remove the Card right away
                            deleteCardRow(pos);
                        }

                        @Override
                        public void onShowByReplace(Snackbar snackbar) {
                        }
                        @Override
                        public void onDismiss(Snackbar snackbar) {
                        }
                        @Override
                        public void onDismissByReplace(Snackbar snackbar) {
                        }

                        // The Parse delete waits until the snackbar is gone, so UNDO is possible
                        // until then. The button, post id, chat id and user id are passed to the
                        // CardsAdapter delete method that type selects.
                        @Override
                        public void onDismissed(Snackbar snackbar) {
                            // Delay action until snackbar is hidden
                            if(!restored)
                            {
                                switch (type) {
                                    case 10:
                                        CardsAdapter.deleteChatFromParse(but, pId, cId, uId);
                                        break;
                                    case 31:
                                        CardsAdapter.deleteMyPostFromParse(but, pId);
                                        break;
                                    case 32:
                                        CardsAdapter.deleteFavouriteFromParse(but, pId);
                                        break;
                                }
                            }
                            else
                            {
                                // Clears the flag so the next swipe starts without it.
                                restored = false;

                                // Re-enable what was disabled while the Snackbar showed, as a refresh does
                                if(type == 10)
                                {
                                    // After an undo nothing reloads, so the controls disabled in
                                    // snackBarMethod are switched back on here.
                                    togBuyingChat.setClickable(true);
                                    togSellingChat.setClickable(true);
                                    chatsSwipeRefresh.setEnabled(true);
                                    tabChatsButton.setClickable(true);
                                }
                                else
                                {
                                    // As after a favourites load, only the toggle for the mode not
                                    // shown is made clickable, which keeps the selected toggle
                                    // from being unchecked.
                                    if(categoryFavourites == 1)
                                        togFavouriteMyFavs.setClickable(true);
                                    else if(categoryFavourites == 2)
                                        togFavouriteMyPosts.setClickable(true);
                                    favouritesSwipeRefresh.setEnabled(true);
                                }
                            }
                        }
                    }), snackFl);
    }

    /**
     * Reinserts a card and rebinds the rows from that index on, because every later row's position
     * moved up by one. The list scrolls so the restored card is visible.
     */
    public static void restoreCardRow(int postPosition, Cards cc)
    {
        if(tabChatsButton.isActivated())
        {
            chatsCards.add(postPosition, cc);
            chatsAdapter.notifyItemInserted(postPosition);
            chatsAdapter.notifyItemRangeChanged(postPosition, chatsCards.size());
            chatsRecyclerView.scrollToPosition(postPosition);
        }
        else if(tabFavouritesButton.isActivated())
        {
            favouritesCards.add(postPosition, cc);
            favouritesAdapter.notifyItemInserted(postPosition);
            favouritesAdapter.notifyItemRangeChanged(postPosition, favouritesCards.size());
            favouritesRecyclerView.scrollToPosition(postPosition);
        }
    }

    /**
     * Removes the card from the activated tab's list and rebinds the rows after it, because their
     * positions moved down by one. The posts tab is left unchanged.
     */
    public static void deleteCardRow(int postPosition)
    {
        if(tabChatsButton.isActivated())
        {
            chatsCards.remove(postPosition);
            chatsAdapter.notifyItemRemoved(postPosition);
            chatsAdapter.notifyItemRangeChanged(postPosition, chatsCards.size());
        }
        else if(tabFavouritesButton.isActivated())
        {
            favouritesCards.remove(postPosition);
            favouritesAdapter.notifyItemRemoved(postPosition);
            favouritesAdapter.notifyItemRangeChanged(postPosition, favouritesCards.size());
        }
    }

    public void setChatsSearchHint()
    {
        // Clears the text and sets a hint naming the chat filter, for example "Search " plus the
        // buying label plus the ellipsis when categoryChats is 1.
        searchButton.setText("");
        searchButton.setCursorVisible(false);
        if(categoryChats == 1)
            searchButton.setHint("Search " + buyingStr + ellipsisCharacter);
        else if(categoryChats == 2)
            searchButton.setHint("Search " + sellingStr + ellipsisCharacter);
        else
            searchButton.setHint("Search " + chatsStr + ellipsisCharacter);
    }
    public void setPostsSearchHint()
    {
        searchButton.setText("");
        searchButton.setCursorVisible(false);
        // Category labels are cut to their first 10 characters (11 for two categories) before the
        // ellipsis. For a label "ABCDEFGHIJKL" the hint is "Search ABCDEFGHIJ" plus the ellipsis.
        // Each label must be at least that long or substring throws. Category 0 shows the plain
        // posts tab name.
        int maxStrLengthSearchHint = 10;
        if(categoryPosts == mensClothingInt)
            searchButton.setHint("Search " + mensClothingStr.substring(0, maxStrLengthSearchHint) + ellipsisCharacter);
        else if(categoryPosts == womensClothingInt)
            searchButton.setHint("Search " + womensClothingStr.substring(0, maxStrLengthSearchHint) + ellipsisCharacter);
        else if(categoryPosts == kidsClothingToysInt)
            searchButton.setHint("Search " + kidsClothingToysStr.substring(0, maxStrLengthSearchHint) + ellipsisCharacter);
        else if(categoryPosts == videoGamingInt)
            searchButton.setHint("Search " + videoGamingStr.substring(0, maxStrLengthSearchHint) + ellipsisCharacter);
        else if(categoryPosts == phonesTabletsInt)
            searchButton.setHint("Search " + phonesTabletsStr.substring(0, maxStrLengthSearchHint) + ellipsisCharacter);
        else if(categoryPosts == pcsLaptopsInt)
            searchButton.setHint("Search " + pcsLaptopsStr.substring(0, maxStrLengthSearchHint) + ellipsisCharacter);
        else if(categoryPosts == gadgetsCamerasInt)
            searchButton.setHint("Search " + gadgetsCamerasStr.substring(0, 11) + ellipsisCharacter);
        else if(categoryPosts == rentAccommodationInt)
            searchButton.setHint("Search " + rentAccommodationStr.substring(0, maxStrLengthSearchHint) + ellipsisCharacter);
        else if(categoryPosts == sportsFitnessInt)
            searchButton.setHint("Search " + sportsFitnessStr.substring(0, maxStrLengthSearchHint) + ellipsisCharacter);
        else if(categoryPosts == furnitureHomeInt)
            searchButton.setHint("Search " + furnitureHomeStr.substring(0, 11) + ellipsisCharacter);
        else if(categoryPosts == vehiclesTransportInt)
            searchButton.setHint("Search " + vehiclesTransportStr.substring(0, maxStrLengthSearchHint) + ellipsisCharacter);
        else if(categoryPosts == freebiesSwapsInt)
            searchButton.setHint("Search " + freebiesSwapsStr.substring(0, maxStrLengthSearchHint) + ellipsisCharacter);
        else
            searchButton.setHint("Search " + postsStr + ellipsisCharacter);
    }
    public void setFavouritesSearchHint()
    {
        searchButton.setText("");
        searchButton.setCursorVisible(false);
        // Only modes 1 and 2 set a hint; any other value leaves the text cleared and the previous
        // hint in place.
        if(categoryFavourites == 1)
            searchButton.setHint("Search " + myPostsStr + ellipsisCharacter);
        else if(categoryFavourites == 2)
            searchButton.setHint("Search " + myFavouritesStr + ellipsisCharacter);
    }

    // Enlarge Image
    public static void setEnlargedImage(ParseFile pf, final String eiTitle)
    {
        // Stops any fetch still running for this file before starting a new one. The image is
        // fetched in the background and shown only if the fetch succeeds; on an error nothing
        // changes on screen.
        pf.cancel();
        pf.getDataInBackground(new GetDataCallback() {
            public void done(byte[] data, ParseException e) {
                if (e == null) {

                    // The decoded bitmap is kept in a static field so a later long press can save
                    // this same image.
                    largeImageBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    enlargeImage.setImage(ImageSource.bitmap(largeImageBitmap));

                    // Hides the toolbar and tab row while the image is full-screen. onBackPressed
                    // brings them back through removeEnlargedImage.
                    tb.setVisibility(View.INVISIBLE);
                    tabLayout.setVisibility(View.INVISIBLE);
                    enlargeImage.setVisibility(View.VISIBLE);
                    // A long press writes the image as a JPEG at quality 100 into the Pictures
                    // folder of external storage, named from the post title.
                    enlargeImage.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View view) {
                            outputLargeImageStream = null;
                            boolean imageSaved = false;
                            try
                            {
                                // A slash in the title would name a folder, so the file stays in Pictures
                                outputLargeImageStream = new FileOutputStream(new File( Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_PICTURES, "TIIK - " + eiTitle.replace("/", "_") + ".jpg"));
                                // compress returns false when encoding fails. That result, or any
                                // exception caught below, leaves imageSaved false.
                                imageSaved = largeImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputLargeImageStream);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            finally
                            {
                                try
                                {
                                    // The stream is closed whether or not writing worked. Then a
                                    // false imageSaved is turned into an IOException so the
                                    // failure toast below handles both kinds of failure.
                                    if(outputLargeImageStream != null)
                                    {
                                        outputLargeImageStream.flush();
                                        outputLargeImageStream.close();
                                    }
                                    if(!imageSaved)
                                        throw new IOException("Image not saved");

                                    // Vibration plus a toast confirm the save. Any toast from an
                                    // earlier press is cancelled first.
                                    vibrate.vibrate(50);
                                    if (toastObj != null) {
                                        toastObj.cancel();
                                    }
                                    toastObj = Toast.makeText(con, "Image Saved", Toast.LENGTH_SHORT);
                                    toastObj.show();
                                } catch(IOException e)
                                {
                                    vibrate.vibrate(50);
                                    if (toastObj != null) {
                                        toastObj.cancel();
                                    }
                                    toastObj = Toast.makeText(con, "Failed to Save Image", Toast.LENGTH_SHORT);
                                    toastObj.show();
                                    e.printStackTrace();
                                }
                            }

                            // Returning false leaves the long press unconsumed.
                            return false;
                        }
                    });
                }
            }
        });
    }
    /**
     * Reverses setEnlargedImage's visibility changes. The bitmap stays in largeImageBitmap.
     */
    public void removeEnlargedImage()
    {
        tb.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        enlargeImage.setVisibility(View.GONE);
    }
    @Override
    public void onBackPressed() {
        // Back first closes the full-screen image, then clears an active search on the current tab
        // and reloads it unfiltered. Only when neither applies does it leave the activity.
        if(enlargeImage.getVisibility() == View.VISIBLE)
        {
            removeEnlargedImage();
        }
        else if(inSearchBool && tabChatsButton.isActivated())
        {
            // The flag is cleared before reloading, and refreshTab clears it as well, since the
            // search term was already used up.
            inSearchBool = false;
            setChatsSearchHint();
            refreshTab(1);
        }
        else if(inSearchBool && tabPostsButton.isActivated())
        {
            inSearchBool = false;
            setPostsSearchHint();
            refreshTab(2);
        }
        else if(inSearchBool && tabFavouritesButton.isActivated())
        {
            inSearchBool = false;
            setFavouritesSearchHint();
            refreshTab(3);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Static access to the location read in onCreate, used by getPostParseQuery as the centre of
     * the distance search.
     */
    public static double getLatitudeOfUser()
    {
        return locationOfUser_latitude;
    }
    public static double getLongitudeOfUser()
    {
        return locationOfUser_longitude;
    }

    @Override
    public void onDestroy() {
        // The listener is removed before unbinding, and the service is then stopped, so message
        // callbacks stop when this activity goes away.
        if (sinchServiceMain != null) {
            sinchServiceMain.removeMessageClientListener(chatClientListenerMain);
        }
        if (serviceConnectionMain != null) {
            unbindService(serviceConnectionMain);
        }
        stopService(new Intent(this, SinchService.class));
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Closes any snackbar and any open popup or dialog when the activity pauses. The report
        // and alias flags are not cleared here, so onResume can show those two dialogs again.
        SnackbarManager.dismiss();
        // Need a public variable to hold activity state, so we can handle special cases such as reloading cards after message send.
        MainActivity.activityPaused = true;

        if (popupDistanceMenu != null)
            popupDistanceMenu.dismiss();
        if (popupSortMenu != null)
            popupSortMenu.dismiss();
        if (popupExtrasMenu != null)
            popupExtrasMenu.dismiss();
        if (reportAlert != null)
            reportAlert.dismiss();
        if (doneReportAlert != null)
            doneReportAlert.dismiss();
        if (suggestionAlert != null)
            suggestionAlert.dismiss();
        if (doneSuggestionAlert != null)
            doneSuggestionAlert.dismiss();
        if (aliasAlert != null)
            aliasAlert.dismiss();
        if (doneAliasAlert != null)
            doneAliasAlert.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.activityPaused = false;

        // Set by other code once an edit is done. Favourites are reloaded once here so the change
        // shows.
        if (editDoneBool)
        {
            editDoneBool = false;
            refreshTab(3);
        }

        // A report confirmation or a required alias that was open when the activity paused comes
        // back on resume.
        if (currentlyReportingBool)
            reportAlert.show();
        if (gettingAliasBool)
            aliasAlert.show();
    }

    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is the service's interface. The message listener is added as soon as the
            // service connects, and incoming chats reach it from then on.
            sinchServiceMain = (SinchService.SinchServiceInterface) iBinder;
            sinchServiceMain.addMessageClientListener(chatClientListenerMain);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so onDestroy skips removing a listener from a service that is no longer
            // connected.
            sinchServiceMain = null;
        }
    }

    private class ChatClientListener implements MessageClientListener {

        @Override
        public void onIncomingMessage(MessageClient client, Message message) {

            // Reloads chats only when the activity is in front, the chats tab is open and no chat
            // load is running. A load in progress leaves the tab button unclickable, so messages
            // that arrive during a load do not start a second one.
            if(!MainActivity.activityPaused && tabChatsButton.isActivated() && tabChatsButton.isClickable())
            {
                MainActivity.tabChatsButton.setClickable(false);
                MainActivity.refreshTab(1);
            }

            // On any other tab, a red dot appears on the chats tab. switchTab hides it when chats
            // are opened.
            if(!tabChatsButton.isActivated())
            {
                chatTabNotification.setVisibility(View.VISIBLE);
            }

            // A snackbar with the sender alias header and the message text appears over whichever
            // tab frame is visible. These snackbars skip SnackbarManager, so they do not replace a
            // pending swipe-delete snackbar.
            if(tabChatsButton.isActivated())
            {
                Snackbar.with(getApplicationContext())
                        .text(message.getHeaders().get("SENDER_ALIAS") + " | " + message.getTextBody())
                        .color(getResources().getColor(R.color.tiik_main))
                        .textColor(Color.WHITE)
                        .type(SnackbarType.MULTI_LINE)
                        .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                        .show(chatsFrame);
            }
            if(tabPostsButton.isActivated())
            {
                Snackbar.with(getApplicationContext())
                        .text(message.getHeaders().get("SENDER_ALIAS") + " | " + message.getTextBody())
                        .color(getResources().getColor(R.color.tiik_main))
                        .textColor(Color.WHITE)
                        .type(SnackbarType.MULTI_LINE)
                        .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                        .show(postsFrame);
            }
            if(tabFavouritesButton.isActivated())
            {
                Snackbar.with(getApplicationContext())
                        .text(message.getHeaders().get("SENDER_ALIAS") + " | " + message.getTextBody())
                        .color(getResources().getColor(R.color.tiik_main))
                        .textColor(Color.WHITE)
                        .type(SnackbarType.MULTI_LINE)
                        .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                        .show(favouritesFrame);
            }
        }

        /**
         * The remaining MessageClientListener callbacks are not needed here and do nothing.
         */
        @Override
        public void onMessageSent(MessageClient client, Message message, String recipientId) {}

        @Override
        public void onMessageFailed(MessageClient client, Message message,
                                    MessageFailureInfo failureInfo) {}

        @Override
        public void onShouldSendPushData(MessageClient client, Message message, List<PushPair> pushPairs) {
            // Left blank intentionally
        }

        @Override
        public void onMessageDelivered(MessageClient client, MessageDeliveryInfo deliveryInfo) {
            // Left blank intentionally
        }
    }

    public static void setTabActive(ImageButton tab)
    {
        // The activated state is what the rest of the class reads to find the current tab, so this
        // call and setTabDeactive must be kept in step with switchTab.
        tab.setActivated(true);
        tab.setBackgroundColor(con.getResources().getColor(R.color.tiik_top_tint));
        tab.setColorFilter( con.getResources().getColor(R.color.tiik_tab) );
        // Top padding and bottom margin use the same pixel value, which shifts the selected
        // button's content and background against the unselected ones by that amount.
        tab.setPadding(0,underlinePaddingMarginValuePX,0,0);
        tab.setLayoutParams(tabMarginParamsSelected);
    }
    public static void setTabDeactive(ImageButton tab)
    {
        tab.setActivated(false);
        tab.setBackgroundColor(con.getResources().getColor(R.color.tiik_top));
        tab.setColorFilter( Color.WHITE );
        tab.setPadding(0,0,0,0);
        tab.setLayoutParams(tabMarginParamsUnselected);
    }
    /**
     * Changes only what is visible. Each tab shows its own frame and its own toolbar buttons:
     * chats show the chat toggles, posts show the distance, sort and extras menus, and favourites
     * show the favourite toggles. No data is loaded here.
     */
    public static void switchTab(int tabNo)
    {
        // Any swipe snackbar is dismissed before another tab's frame is shown.
        SnackbarManager.dismiss();

        switch (tabNo)
        {
            case 1:

                //Change the tab Layout Frame
                chatsFrame.setVisibility(View.VISIBLE);
                postsFrame.setVisibility(View.GONE);
                favouritesFrame.setVisibility(View.GONE);
                menuDistanceFromButton.setVisibility(View.GONE);
                menuSortButton.setVisibility(View.GONE);
                menuExtrasButton.setVisibility(View.GONE);

                //Change the actionbar toolbar buttons
                toolbarChats.setVisibility(View.VISIBLE);
                toolbarFavourites.setVisibility(View.GONE);

                //Make sure to remove the Red dot
                if(chatTabNotification.getVisibility() == View.VISIBLE)
                    chatTabNotification.setVisibility(View.GONE);

                break;

            case 2:
                //Change the tab Layout Frame
                chatsFrame.setVisibility(View.GONE);
                postsFrame.setVisibility(View.VISIBLE);
                favouritesFrame.setVisibility(View.GONE);
                menuDistanceFromButton.setVisibility(View.VISIBLE);
                menuSortButton.setVisibility(View.VISIBLE);
                menuExtrasButton.setVisibility(View.VISIBLE);

                //Change the actionbar toolbar buttons
                toolbarChats.setVisibility(View.GONE);
                toolbarFavourites.setVisibility(View.GONE);
                break;

            case 3:
                //Change the tab Layout Frame
                chatsFrame.setVisibility(View.GONE);
                postsFrame.setVisibility(View.GONE);
                favouritesFrame.setVisibility(View.VISIBLE);
                menuDistanceFromButton.setVisibility(View.GONE);
                menuSortButton.setVisibility(View.GONE);
                menuExtrasButton.setVisibility(View.GONE);

                //Change the actionbar toolbar buttons
                toolbarChats.setVisibility(View.GONE);
                toolbarFavourites.setVisibility(View.VISIBLE);
                break;
        }
    }

    public static void refreshTab(int tabNo)
    {
        // The bar fades in before the query starts. A tab number other than 1, 2 or 3 starts no
        // query, so nothing fades the bar out again.
        loadingProgressBar.startAnimation(fadeInBar);

        switch(tabNo)
        {
            case 1:
                // inSearchBool is reset before each query. The query sets it again if
                // searchTermStr holds a term.
                inSearchBool = false;
                getChatParseQuery();
                break;
            case 2:
                inSearchBool = false;
                getPostParseQuery();
                break;
            case 3:
                inSearchBool = false;
                getFavouriteParseQuery();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from the add-post button.
        if (requestCode == 1) {

            // After a post is saved, the favourites tab opens in My Posts mode after a 1000 ms
            // delay, which gives the new Parse entry time to appear in the query.
            if (resultCode == AddActivity.RESULT_POSTED) {
                // Delay the refresh as the Parse entry takes time
                Handler tabChangeHandler = new Handler();
                tabChangeHandler.postDelayed(new Runnable() {
                    public void run() {

                        // Checking My Posts runs favouriteChangeChecker when the toggle's state
                        // actually changes. categoryFavourites is then set here directly as well.
                        togFavouriteMyPosts.setChecked(true);
                        togFavouriteMyFavs.setChecked(false);
                        categoryFavourites = 1;

                        setTabDeactive(tabChatsButton);
                        setTabDeactive(tabPostsButton);
                        setTabActive(tabFavouritesButton);

                        switchTab(3);

                        refreshTab(3);
                    }
                }, 1000);
            }
            if (resultCode == AddActivity.RESULT_FAILED) {
                // A failed post only shows a toast; the current tab is left unchanged.
                Toast.makeText(getApplicationContext(), "Failed to post.", Toast.LENGTH_SHORT).show();
            }

        }

    }

    public static void getCards(List<ParseObject> poList, List<Cards> cards, RecyclerView recView, CardsAdapter cardAdap, TextView noResults, TextView noResultsWhyNot, SwipeRefreshLayout swipe)
    {
        // Dismiss any Snackbars still displaying before the RecyclerView is manipulated
        SnackbarManager.dismiss();
        // The shared last step of every successful load. A non-empty result rebuilds the cards. An
        // empty result clears them and shows the empty-state texts. The location outline appears
        // only when the posts tab's why-not text is the one showing.
        if (poList.size() != 0) {
            populateRecyclerView(cards, poList, recView, noResults, noResultsWhyNot);
        } else {
            cards.clear();
            noResults.setVisibility(View.VISIBLE);
            noResultsWhyNot.setVisibility(View.VISIBLE);
            if(noResultsWhyNot.getText().equals(con.getString(R.string.noPostsWhyNotStrRes)))
                noPostsLocationOutlineImg.setVisibility(View.VISIBLE);
        }
        // A full data-set change is signalled because the list may have been cleared and refilled
        // entirely.
        cardAdap.notifyDataSetChanged();

        // Making sure swipeRefreshLayout is stopped
        if (swipe.isRefreshing())
            swipe.setRefreshing(false);
        else
            loadingProgressBar.startAnimation(fadeOutBar);
    }

    // A failed query leaves the tab's cards as they were; its controls work again and loading stops, as after getCards
    public static void endFailedQuery(int tabNo)
    {
        // Favourites is the default, so any tab number other than 1 or 2 re-enables the favourites
        // controls. The controls re-enabled for each tab are the same ones the success path turns
        // back on, and the cards stay as they were.
        SwipeRefreshLayout swipe = favouritesSwipeRefresh;
        if(tabNo == 1)
        {
            swipe = chatsSwipeRefresh;
            togBuyingChat.setClickable(true);
            togSellingChat.setClickable(true);
            tabChatsButton.setClickable(true);
        }
        else if(tabNo == 2)
        {
            swipe = postsSwipeRefresh;
            categoryAnchor.setClickable(true);
        }
        else if(categoryFavourites == 1)
            togFavouriteMyFavs.setClickable(true);
        else if(categoryFavourites == 2)
            togFavouriteMyPosts.setClickable(true);
        // The failed tab's pull-to-refresh is enabled again; the loading display then ends the
        // same way getCards ends it.
        swipe.setEnabled(true);

        if (swipe.isRefreshing())
            swipe.setRefreshing(false);
        else
            loadingProgressBar.startAnimation(fadeOutBar);
    }

    public static void getChatParseQuery()
    {
        // Locks the chat toggles, pull-to-refresh and tab button until the four-step chain ends.
        // Those steps are: find chats, find their posts, find seller aliases, find buyer aliases.
        togBuyingChat.setClickable(false);
        togSellingChat.setClickable(false);
        chatsSwipeRefresh.setEnabled(false);
        tabChatsButton.setClickable(false);


        queryChat = ParseQuery.getQuery("Posts");
        // queryChat selects Posts. It first limits which chats match, and later fetches the posts
        // of the chats found.
        queryChat.setLimit(MainActivity.queryAbsoluteLimit);

        // A search term limits chats to those whose post title contains it. The term is consumed
        // here so a later reload is unfiltered.
        if(!searchTermStr.equals(""))
        {
            queryChat.whereContains("title", searchTermStr);

            inSearchBool = true;
            searchTermStr = "";
        }

        queryChatSelling = ParseQuery.getQuery("Chats");
        // Chats where the user is seller and the chat has not been hidden for the seller. The
        // buying query below does the same for the buyer side.
        queryChatSelling.whereEqualTo("seller", ParseObject.createWithoutData("_User", currentUserId));
        queryChatSelling.whereEqualTo("show_seller", true);

        queryChatBuying = ParseQuery.getQuery("Chats");
        queryChatBuying.whereEqualTo("buyer", ParseObject.createWithoutData("_User", currentUserId));
        queryChatBuying.whereEqualTo("show_buyer", true);

        // Only chats whose post is found, so that they stay paired with the posts by position
        queryChatSelling.whereMatchesQuery("postId", queryChat);
        // Both chat queries match only chats whose post is found by queryChat.
        queryChatBuying.whereMatchesQuery("postId", queryChat);

        queryChatCombined = ParseQuery.getQuery("Chats");
        queryChatCombinedList.clear();

        // categoryChats picks the parts of the OR: 0 uses both, 1 buying only and 2 selling only.
        if(categoryChats == 0)
        {
            queryChatCombinedList.add(queryChatBuying);
            queryChatCombinedList.add(queryChatSelling);
        }
        if(categoryChats == 1)
        {
            queryChatCombinedList.add(queryChatBuying);
        }
        if(categoryChats == 2)
        {
            queryChatCombinedList.add(queryChatSelling);
        }

        queryChatCombined = ParseQuery.or(queryChatCombinedList);

        // Chats are ordered newest first by manualUpdatedAt, and this order becomes the index
        // order of every parallel list below.
        queryChatCombined.orderByDescending("manualUpdatedAt");
        queryChatCombined.cancel();
        queryChatCombined.findInBackground(new FindCallback<ParseObject>()
        {
            public void done(List<ParseObject> combinedList, ParseException e)
            {
                if (e == null)
                {
                    // All parallel lists are cleared together so index i keeps referring to one
                    // chat.
                    chatPostIdArr.clear();
                    chatIdArr.clear();
                    chatSellerArr.clear();
                    chatBuyerArr.clear();
                    chatNotifySellerArr.clear();
                    chatNotifyBuyerArr.clear();
                    chatSellerAliasArr.clear();
                    chatBuyerAliasArr.clear();
                    chatLastManualUpdatedArr.clear();
                    sortedChatListObject.clear();

                    if(combinedList.size() != 0)
                    {
                        for(int i = 0; i < combinedList.size(); i++)
                        {
                            // One entry per chat in each list. For example, chats C1 on post P2
                            // and C2 on post P1 give chatPostIdArr [P2, P1] and chatIdArr [C1,
                            // C2].
                            chatPostIdArr.add(combinedList.get(i).getParseObject("postId").getObjectId());
                            chatIdArr.add(combinedList.get(i).getObjectId());
                            chatSellerArr.add(combinedList.get(i).getParseObject("seller").getObjectId());
                            chatBuyerArr.add(combinedList.get(i).getParseObject("buyer").getObjectId());
                            chatLastManualUpdatedArr.add(combinedList.get(i).getDate("manualUpdatedAt"));
                            chatNotifySellerArr.add(combinedList.get(i).getBoolean("notify_seller"));
                            chatNotifyBuyerArr.add(combinedList.get(i).getBoolean("notify_buyer"));
                        }
                    }

                    // We now use every Chat.PostIdArr to query for its value
                    queryChat.whereContainedIn("objectId", chatPostIdArr);
                    // queryChat keeps its search and limit constraints and is now also restricted
                    // to the collected post ids. An empty id list matches no posts.
                    queryChat.cancel();
                    queryChat.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> chatObjects, ParseException e) {
                            if (e == null) {
                                if (chatObjects.size() != 0) {
                                    sortingDoneIntsArr.clear();
                                    // Reorders the posts into chat order. For each chat id, the
                                    // first post with the same objectId is appended. With
                                    // chatPostIdArr [P2, P1] and results [P1, P2],
                                    // sortedChatListObject becomes [P2, P1]. matches treats the id
                                    // as a regular expression, so it equals a plain comparison
                                    // only for ids with no pattern characters.
                                    for (int c = 0; c < chatPostIdArr.size(); c++) {
                                        for (int s = 0; s < chatObjects.size(); s++) {
                                            if (chatPostIdArr.get(c).matches(chatObjects.get(s).getObjectId())) {
                                                sortedChatListObject.add(chatObjects.get(s));
                                                sortingDoneIntsArr.add(s);
                                                break;
                                            }
                                        }
                                    }
                                }

                                queryUserAlias = ParseQuery.getQuery("_User");
                                // Sellers are looked up once per distinct id. The loop below still
                                // adds one alias per chat, so two chats with the same seller each
                                // get that seller's alias.
                                queryUserAlias.whereContainedIn("objectId", chatSellerArr);
                                queryUserAlias.cancel();
                                queryUserAlias.findInBackground(new FindCallback<ParseObject>() {
                                    public void done(List<ParseObject> sellerObjects, ParseException e) {
                                        if (e == null) {
                                            if (sellerObjects.size() != 0) {
                                                sortingDoneIntsArr.clear();
                                                for (int c = 0; c < chatSellerArr.size(); c++) {
                                                    for (int s = 0; s < sellerObjects.size(); s++) {
                                                        if (chatSellerArr.get(c).matches(sellerObjects.get(s).getObjectId())) {
                                                            chatSellerAliasArr.add(sellerObjects.get(s).getString("alias"));
                                                            sortingDoneIntsArr.add(s);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            queryUserAlias = ParseQuery.getQuery("_User");
                                            // Same lookup for buyers, filling chatBuyerAliasArr in
                                            // chat order.
                                            queryUserAlias.whereContainedIn("objectId", chatBuyerArr);
                                            queryUserAlias.cancel();
                                            queryUserAlias.findInBackground(new FindCallback<ParseObject>() {
                                                public void done(List<ParseObject> buyerObjects, ParseException e) {
                                                    if (e == null) {
                                                        if (buyerObjects.size() != 0) {
                                                            sortingDoneIntsArr.clear();
                                                            for (int c = 0; c < chatBuyerArr.size(); c++) {
                                                                for (int s = 0; s < buyerObjects.size(); s++) {
                                                                    if (chatBuyerArr.get(c).matches(buyerObjects.get(s).getObjectId())) {
                                                                        chatBuyerAliasArr.add(buyerObjects.get(s).getString("alias"));
                                                                        sortingDoneIntsArr.add(s);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        // Populate RecyclerView rows
                                                        getCards(sortedChatListObject, chatsCards, chatsRecyclerView, chatsAdapter, noChatsText, noChatsWhyNotText, chatsSwipeRefresh);

                                                        //Re-enable Toggle Buttons
                                                        togBuyingChat.setClickable(true);
                                                        // The chat controls come back only here or in
                                                        // endFailedQuery, which keeps a second chat load
                                                        // from overlapping this one.
                                                        togSellingChat.setClickable(true);
                                                        chatsSwipeRefresh.setEnabled(true);
                                                        tabChatsButton.setClickable(true);
                                                    }
                                                    else
                                                        endFailedQuery(1);
                                                }
                                            });
                                        }
                                        else
                                            endFailedQuery(1);
                                    }
                                });
                            }
                            else
                                endFailedQuery(1);
                        }
                    });

                }
                else
                    endFailedQuery(1);
            }
        });
    }

    public static void getPostParseQuery()
    {
        // Locks the category button and pull-to-refresh until the posts query ends.
        categoryAnchor.setClickable(false);
        postsSwipeRefresh.setEnabled(false);

        queryCombinedSearchList.clear();
        querySearchCombined = ParseQuery.getQuery("Posts");

        queryPost = ParseQuery.getQuery("Posts");
        // Posts by the current user are excluded from the browse list.
        queryPost.whereNotEqualTo("userId", ParseObject.createWithoutData("_User", currentUserId));

        queryTag = ParseQuery.getQuery("Posts");
        queryTag.whereNotEqualTo("userId", ParseObject.createWithoutData("_User", currentUserId));

        // With a search term, the OR query finds posts whose title contains the term, or whose
        // tags include exactly that term. Without one, only the plain posts query is used.
        if(!searchTermStr.equals(""))
        {
            queryPost.whereContains("title", searchTermStr);
            queryTag.whereEqualTo("tags", searchTermStr);

            queryCombinedSearchList.add(queryTag);

            inSearchBool = true;

            // Reset queryInput
            searchTermStr = "";
        }

        queryCombinedSearchList.add(queryPost);

        querySearchCombined = ParseQuery.or(queryCombinedSearchList);
        // The limit, category, distance and sort set on the combined query apply on top of both OR
        // parts.
        querySearchCombined.setLimit(MainActivity.queryAbsoluteLimit);

        if(categoryPosts != 0)
            querySearchCombined.whereEqualTo("category", categoryPosts);

        geoParsePost = new ParseGeoPoint(MainActivity.getLatitudeOfUser(), MainActivity.getLongitudeOfUser());
        // Only posts within distanceGet miles of the user's location are found.
        querySearchCombined.whereWithinMiles("geolocation", geoParsePost, distanceGet);

        // The 0 and 1 sort codes add no order clause.
        if(sortGet == 2)
            querySearchCombined.orderByDescending("manualUpdatedAt");
        else if(sortGet == 3)
            querySearchCombined.orderByAscending("price");
        else if(sortGet == 4)
            querySearchCombined.orderByDescending("price");

        querySearchCombined.cancel();

        querySearchCombined.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> postObjects, ParseException e) {
                if (e == null) {
                    // Builds the empty-state text with the radius, for example "No Posts within 1
                    // Mile" or "No Posts within 20 Miles" followed by the ellipsis.
                    if (distanceGet == 1)
                        noPostsText.setText(noPostsStr + distanceGet + " Mile" + ellipsisCharacter);
                    else
                        noPostsText.setText(noPostsStr + distanceGet + " Miles" + ellipsisCharacter);

                    getCards(postObjects, postsCards, postsRecyclerView, postsAdapter, noPostsText, noPostsWhyNotText, postsSwipeRefresh);
                    // The posts controls are unlocked only after getCards has rebuilt the list.
                    categoryAnchor.setClickable(true);
                    postsSwipeRefresh.setEnabled(true);
                }
                else
                    endFailedQuery(2);
            }
        });
    }

    public static void getFavouriteParseQuery()
    {
        // Disable the Favourite Toggles till finished
        togFavouriteMyPosts.setClickable(false);
        // Locks both favourite toggles and pull-to-refresh until the load for categoryFavourites
        // ends.
        togFavouriteMyFavs.setClickable(false);
        favouritesSwipeRefresh.setEnabled(false);


        queryFavourite = ParseQuery.getQuery("Posts");
        queryFavourite.setLimit(MainActivity.queryAbsoluteLimit);
        // Most recently updated posts come first.
        queryFavourite.orderByDescending("updatedAt");

        // The search term narrows both modes by title and is consumed here.
        if(!searchTermStr.equals(""))
        {
            queryFavourite.whereContains("title", searchTermStr);

            inSearchBool = true;

            // Reset queryInput
            searchTermStr = "";
        }

        if(categoryFavourites == 1)
        {
            // My Posts mode loads the user's own posts in one query.
            queryFavourite.whereEqualTo("userId", ParseObject.createWithoutData("_User", currentUserId));
            queryFavourite.cancel();
            queryFavourite.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> favouriteObjects, ParseException e) {
                    if (e == null)
                    {
                        myPostPostIdArr.clear();

                        if (favouriteObjects.size() != 0) {
                            for (int m = 0; m < favouriteObjects.size(); m++)
                            {
                                myPostPostIdArr.add(favouriteObjects.get(m).getObjectId());
                            }
                        }

                        // The empty-state texts change per mode, so getCards shows the right
                        // message when nothing is found.
                        noFavouritesText.setText(R.string.noUserPostsStrRes);
                        noFavouritesWhyNotText.setText(R.string.noUserPostsWhyNotStrRes);
                        getCards(favouriteObjects, favouritesCards, favouritesRecyclerView, favouritesAdapter, noFavouritesText, noFavouritesWhyNotText, favouritesSwipeRefresh);
                        // Only the My Favourites toggle is unlocked. My Posts is the selected
                        // mode, so its toggle stays unclickable and cannot be unchecked.
                        togFavouriteMyFavs.setClickable(true);
                        favouritesSwipeRefresh.setEnabled(true);

                        // At startup this is the end of the favourites chain, and it starts the
                        // first posts load.
                        if(!initialSearchDoneBool)
                        {
                            initialSearchDoneBool = true;
                            // Refresh the Posts Tab
                            refreshTab(2);
                        }
                    }
                    else
                        endFailedQuery(3);
                }
            });
        }

        if(categoryFavourites == 2)
        {
            // My Favourites mode first reads the user's Favourites rows, then loads the posts
            // those rows point to.
            queryFavouriteMyFavs = ParseQuery.getQuery("Favourites");
            queryFavouriteMyFavs.whereEqualTo("userId", ParseObject.createWithoutData("_User", currentUserId));
            queryFavouriteMyFavs.cancel();
            queryFavouriteMyFavs.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> favouriteList, ParseException e) {
                    if (e == null) {
                        favArr.clear();

                        if(favouriteList.size() != 0)
                        {
                            for(int i = 0; i < favouriteList.size(); i++)
                            {
                                // Collects one post id per favourite row. These ids restrict the
                                // second query.
                                favArr.add(favouriteList.get(i).getParseObject("postId").getObjectId());
                            }
                        }

                        // Use Ids to query for Posts
                        queryFavourite.whereContainedIn("objectId", favArr);
                        // queryFavourite keeps its limit, order and any title filter, and is now
                        // restricted to the favourite post ids.
                        queryFavourite.cancel();

                        queryFavourite.findInBackground(new FindCallback<ParseObject>() {
                            public void done(List<ParseObject> favouriteObjects, ParseException e) {
                                if (e == null) {
                                    favouritePostIdArr.clear();

                                    if (favouriteObjects.size() != 0) {
                                        for (int f = 0; f < favouriteObjects.size(); f++)
                                        {
                                            favouritePostIdArr.add(favouriteObjects.get(f).getObjectId());
                                        }
                                    }

                                    noFavouritesText.setText(R.string.noFavouritesStrRes);
                                    noFavouritesWhyNotText.setText(R.string.noFavouritesWhyNotStrRes);
                                    getCards(favouriteObjects, favouritesCards, favouritesRecyclerView, favouritesAdapter, noFavouritesText, noFavouritesWhyNotText, favouritesSwipeRefresh);
                                    favouritesSwipeRefresh.setEnabled(true);

                                    // At startup the My Favourites load hands on to a My Posts
                                    // load. Afterwards, only the My Posts toggle is unlocked, so
                                    // the selected My Favourites toggle cannot be unchecked.
                                    if(!initialSearchDoneBool)
                                    {
                                        // On the initial load, set the next button to MyPosts and refresh it
                                        categoryFavourites = 1;
                                        refreshTab(3);
                                    }
                                    else
                                    {
                                        togFavouriteMyPosts.setClickable(true);
                                    }
                                }
                                else
                                    endFailedQuery(3);
                            }
                        });

                    }
                    else
                        endFailedQuery(3);
                }
            });
        }
    }

    // Parse
    public static void populateRecyclerView(List<Cards> mList, List<ParseObject> parsePostObject, RecyclerView recView, TextView noResults, TextView noResultsWhyNot) {

        // Rebuilds the card list from the post objects in order. The chats tab is recognised by
        // its empty-state text, and only then does each card take chat data from the parallel
        // lists at the same index, which must therefore be at least as long as the post list.
        mList.clear();

        for (int p = 0; p < parsePostObject.size(); p++) {

            Cards card = new Cards();

            if(noResults.getText().toString().equals(con.getResources().getString(R.string.noChatsStrRes)))
            {
                card.chatIDPost = chatIdArr.get(p);
                card.lastMessageDate  = chatLastManualUpdatedArr.get(p);
                card.sellerAlias = chatSellerAliasArr.get(p);
                card.buyerAlias = chatBuyerAliasArr.get(p);
                card.notifySeller = chatNotifySellerArr.get(p);
                card.notifyBuyer = chatNotifyBuyerArr.get(p);
            }
            else
            {
                // Cleared as the Chat values are not used here
                card.chatIDPost = "";
                card.sellerAlias = "";
                card.buyerAlias = "";
                card.notifySeller = null;
                card.notifyBuyer = null;
            }

            // Post fields are read without null checks, so each post must have a userId, an image
            // and a thumb.
            card.userIDPost = parsePostObject.get(p).getParseUser("userId").getObjectId();
            card.postIDPost = parsePostObject.get(p).getObjectId();
            card.parseImage = parsePostObject.get(p).getParseFile("image");
            card.largeImageUrl = parsePostObject.get(p).getParseFile("image").getUrl();
            card.thumbImageUrl = parsePostObject.get(p).getParseFile("thumb").getUrl();
            card.title = parsePostObject.get(p).getString("title");
            // The price is the locale currency symbol followed by the whole-number price, for
            // example "$" and 12 give "$12".
            card.price = MainActivity.currencySymbol + parsePostObject.get(p).getInt("price");
            card.tagList = parsePostObject.get(p).getList("tags");
            card.locality = parsePostObject.get(p).getString("locality");
            card.postcode = parsePostObject.get(p).getString("postcode");

            mList.add(card);
        }

        // Jumps to the top so a new result set starts at its first card.
        recView.scrollToPosition(0);

        // Hides the empty-state texts left from an earlier empty result. The location outline is
        // hidden only on the posts tab.
        if (noResults.getVisibility() == View.VISIBLE) {
            noResults.setVisibility(View.GONE);
            noResultsWhyNot.setVisibility(View.GONE);

            if(noResultsWhyNot.getText().equals(con.getString(R.string.noPostsWhyNotStrRes)))
                noPostsLocationOutlineImg.setVisibility(View.GONE);
        }
    }

    // User of the App policing functions
    public static void reportUser(Context rContext, final String postId)
    {
        // Asks for confirmation before reporting a post, then reads the post's existing reports.
        // With more than 4 existing reports, for example 5, the post is deleted without saving a
        // new report. If the user already reported it, nothing new is saved. Otherwise one report
        // is saved. In every successful case the same thank-you dialog appears.
        reportDialogBuilder = new AlertDialog.Builder(rContext);
        reportProgressDialog = new ProgressDialog(rContext);
        reportProgressDialog.setTitle("Report");
        reportProgressDialog.setMessage("Reporting Post...");
        reportProgressDialog.setCancelable(false);

        doneDialogBuilder = new AlertDialog.Builder(rContext);
        doneDialogBuilder.setMessage("Thanks for letting us know somethings fishy. We'll be looking into this further and taking action where appropriate.")
                .setCancelable(false)
                .setPositiveButton("DONE", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        doneReportAlert.dismiss();
                    }
                });
        // The thank-you dialog is built in advance so each callback below only has to show it.
        doneReportAlert = doneDialogBuilder.create();

        // Set before the dialog shows so onResume can show it again after a pause.
        currentlyReportingBool = true;
        reportDialogBuilder.setMessage("Are you sure you'd like to report this?")
                .setCancelable(false)
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        // Declining clears the flag so the dialog is not shown again on resume.
                        currentlyReportingBool = false;
                    }
                })
                .setPositiveButton("Report", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        // The confirmation is closed and a progress dialog, which cannot be
                        // cancelled, covers the lookup.
                        reportAlert.dismiss();

                        reportProgressDialog.show();
                        reportQuery = ParseQuery.getQuery("Reports");
                        reportQuery.whereEqualTo("postId", ParseObject.createWithoutData("Posts", postId));
                        reportQuery.cancel();
                        reportQuery.findInBackground(new FindCallback<ParseObject>()
                        {
                            public void done(List<ParseObject> reportsList, ParseException e)
                            {
                                if(e == null)
                                {
                                    // The delete runs in the background without a callback, and
                                    // the thank-you dialog shows at once.
                                    if(reportsList.size() > reportMAXBeforeDeletion)
                                    {
                                        // Delete Post
                                        ParseObject.createWithoutData("Posts", postId).deleteInBackground();
                                        currentlyReportingBool = false;
                                        reportProgressDialog.dismiss();
                                        doneReportAlert.show();
                                    }
                                    else
                                    {
                                        if(reportsList.size() != 0)
                                        {
                                            // Returns early if any existing report was made by the
                                            // current user, so one user cannot report a post
                                            // twice.
                                            for(int r = 0; r < reportsList.size(); r++)
                                            {
                                                // If User matches to any in the Report list, show "Reported" screen
                                                if(reportsList.get(r).getParseObject("reporter").getObjectId().matches(currentUserId))
                                                {
                                                    currentlyReportingBool = false;
                                                    reportProgressDialog.dismiss();
                                                    doneReportAlert.show();
                                                    return;
                                                }
                                            }
                                        }

                                        ParseObject reportParseObj = new ParseObject("Reports");

                                        reportParseObj.setACL(MainActivity.pACL);
                                        reportParseObj.put("reporter", ParseObject.createWithoutData("_User", currentUserId));
                                        reportParseObj.put("postId", ParseObject.createWithoutData("Posts", postId));
                                        // The progress dialog and the reporting flag are cleared
                                        // whatever the save result. Only a successful save shows
                                        // the thank-you dialog.
                                        reportParseObj.saveInBackground(new SaveCallback() {
                                            public void done(ParseException e) {
                                                currentlyReportingBool = false;
                                                reportProgressDialog.dismiss();
                                                if (e == null) {
                                                    doneReportAlert.show();
                                                }
                                                else
                                                    Toast.makeText(con, "Failed to Report Post", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    // If the lookup itself fails, nothing is saved and only a
                                    // toast appears.
                                    currentlyReportingBool = false;
                                    reportProgressDialog.dismiss();
                                    Toast.makeText(con, "Failed to Report Post", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
        reportAlert = reportDialogBuilder.create();
        reportAlert.show();
    }

    public static void suggestion(final int extraType)
    {
        // The dialogs are built on CardsAdapter.mContext while the EditText uses the application
        // context. extraType picks both the length limit and the Parse class: 1 allows 30
        // characters and saves to CategorySuggestions, 2 allows 100 and saves to AppSuggestions.
        // Any other value keeps the limit and title from the previous call and saves nothing.
        suggestionProgressDialog = new ProgressDialog(CardsAdapter.mContext);
        suggestionProgressDialog.setTitle("Suggesting");
        suggestionProgressDialog.setMessage("Sending Suggestion...");
        suggestionProgressDialog.setCancelable(false);

        doneSuggestionDialogBuilder = new AlertDialog.Builder(CardsAdapter.mContext);
        doneSuggestionDialogBuilder.setMessage("Your suggestion has been sent and will be looked into by the TIIK team. Thanks for your feedback!")
                .setCancelable(false)
                .setPositiveButton("DONE", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        doneSuggestionAlert.dismiss();
                    }
                });
        doneSuggestionAlert = doneSuggestionDialogBuilder.create();

        suggestionDialogBuilder = new AlertDialog.Builder(CardsAdapter.mContext);
        suggestionEditText = new EditText(con);
        suggestionEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        suggestionEditText.setTextColor(con.getResources().getColor(R.color.tiik_top));
        if(extraType == 1)
            maxCharacterLength = 30;
        if(extraType == 2)
            maxCharacterLength = 100;
        InputFilter[] suggestionFilterArray = new InputFilter[1];
        // The LengthFilter stops typing at the limit, so no longer text can be submitted.
        suggestionFilterArray[0] = new InputFilter.LengthFilter(maxCharacterLength);
        suggestionEditText.setFilters(suggestionFilterArray);
        LinearLayout suggestionInputLayout = new LinearLayout(CardsAdapter.mContext);
        suggestionInputLayout.setOrientation(LinearLayout.VERTICAL);
        suggestionInputLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The padding keeps the input box inset from the dialog edges, since it is added as a bare
        // view.
        suggestionInputLayout.setPadding(60, 40, 60, 0);
        suggestionInputLayout.addView(suggestionEditText);
        if(extraType == 1)
            suggestionTitleStr = "Suggest a category!";
        if(extraType == 2)
            suggestionTitleStr = "Where could we improve?";
        suggestionDialogBuilder.setTitle(suggestionTitleStr)
                .setView(suggestionInputLayout)
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        suggestionAlert.dismiss();
                    }
                })
                .setPositiveButton("SUBMIT", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        suggestionInputStr = "";
                        // Text is trimmed before the empty check, so input made only of spaces is
                        // treated as empty.
                        suggestionInputStr = suggestionEditText.getText().toString().trim();

                        dialog.cancel();
                        suggestionAlert.dismiss();

                        // Empty input closes the dialog silently. Non-empty input shows the
                        // progress dialog while one suggestion object is saved.
                        if(!suggestionInputStr.matches(""))
                        {
                            suggestionProgressDialog.show();

                            if(extraType == 1)
                            {
                                // Save to Parse
                                ParseObject categorySuggestionParseObj = new ParseObject("CategorySuggestions");

                                categorySuggestionParseObj.setACL(MainActivity.pACL);
                                categorySuggestionParseObj.put("userId", ParseObject.createWithoutData("_User", currentUserId));
                                categorySuggestionParseObj.put("suggestion", suggestionInputStr);
                                // The progress dialog closes on either result. Success shows the
                                // thank-you dialog and failure shows a toast.
                                categorySuggestionParseObj.saveInBackground(new SaveCallback() {
                                    public void done(ParseException e) {
                                        suggestionProgressDialog.dismiss();
                                        if (e == null) {
                                            doneSuggestionAlert.show();
                                        }
                                        else
                                            Toast.makeText(con, "Failed to Send Suggestion", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            if(extraType == 2)
                            {
                                // Save to Parse
                                ParseObject appSuggestionParseObj = new ParseObject("AppSuggestions");

                                appSuggestionParseObj.setACL(MainActivity.pACL);
                                appSuggestionParseObj.put("userId", ParseObject.createWithoutData("_User", currentUserId));
                                appSuggestionParseObj.put("suggestion", suggestionInputStr);
                                appSuggestionParseObj.saveInBackground(new SaveCallback() {
                                    public void done(ParseException e) {
                                        suggestionProgressDialog.dismiss();
                                        if (e == null) {
                                            doneSuggestionAlert.show();
                                        }
                                        else
                                            Toast.makeText(con, "Failed to Send Suggestion", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                });
        // A new dialog replaces the field each call, and onPause dismisses it through that field.
        suggestionAlert = suggestionDialogBuilder.create();
        suggestionAlert.show();
    }

    public static void userAlias(final int type)
    {
        // Set at once, so the alias dialog comes back on resume until an alias is saved or the
        // change is cancelled. Type 1 is the required first alias; type 2 is a change, with a
        // cancel button and the current alias filled in.
        gettingAliasBool = true;

        aliasProgressDialog = new ProgressDialog(CardsAdapter.mContext);
        aliasProgressDialog.setTitle("Alias");
        aliasProgressDialog.setMessage("Saving Alias...");
        aliasProgressDialog.setCancelable(false);

        doneAliasDialogBuilder = new AlertDialog.Builder(CardsAdapter.mContext);
        doneAliasDialogBuilder.setMessage("Your Alias has been saved.")
                .setCancelable(false)
                .setPositiveButton("DONE", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        doneAliasAlert.dismiss();
                    }
                });
        doneAliasAlert = doneAliasDialogBuilder.create();

        aliasDialogBuilder = new AlertDialog.Builder(CardsAdapter.mContext);
        aliasEditText = new EditText(con);
        aliasEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        aliasEditText.setTextColor(con.getResources().getColor(R.color.tiik_top));
        // Aliases are capped at 10 characters by the input filter.
        maxCharacterLengthAlias = 10;
        InputFilter[] suggestionFilterArray = new InputFilter[1];
        suggestionFilterArray[0] = new InputFilter.LengthFilter(maxCharacterLengthAlias);
        aliasEditText.setFilters(suggestionFilterArray);
        LinearLayout aliasInputLayout = new LinearLayout(CardsAdapter.mContext);
        aliasInputLayout.setOrientation(LinearLayout.VERTICAL);
        aliasInputLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        aliasInputLayout.setPadding(60, 40, 60, 0);
        aliasInputLayout.addView(aliasEditText);
        aliasTitleStr = "What alias would you like to use in chats?";

        if(type == 2)
        {
            // Only change mode gets a cancel button, which also clears the flag so onResume does
            // not show the dialog again.
            aliasDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
            {
                gettingAliasBool = false;
                dialog.cancel();
                aliasAlert.dismiss();
            }
            });
            // Change mode starts from the stored alias when there is one.
            if(ParseUser.getCurrentUser().getString("alias") != null)
                aliasEditText.setText(ParseUser.getCurrentUser().getString("alias"));
        }

        // The dialog cannot be dismissed by Back or by tapping outside. The positive button's
        // listener is null here and is replaced in onShow, so pressing it does not close the
        // dialog on its own.
        aliasDialogBuilder.setTitle(aliasTitleStr)
                .setView(aliasInputLayout)
                .setCancelable(false)
                .setPositiveButton("CHANGE", null);

        aliasAlert = aliasDialogBuilder.create();

        // Runs on each show, including the re-show after a failed save, and binds the CHANGE
        // button to the handler below.
        aliasAlert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                submitAlias = aliasAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                submitAlias.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        aliasInputStr = "";
                        aliasInputStr = aliasEditText.getText().toString().trim();

                        // Empty input in required mode leaves the dialog open and waiting. In
                        // change mode it closes the dialog without saving.
                        if(aliasInputStr.matches(""))
                        {
                            // Keep the alias popup open until a valid alias is filled out, unless the alias is only being changed
                            if(type == 2)
                            {
                                gettingAliasBool = false;
                                aliasAlert.dismiss();
                            }
                        }
                        else
                        {
                            // The dialog closes and the flag clears before the save, so a pause
                            // during the save does not bring the dialog back.
                            gettingAliasBool = false;
                            aliasAlert.dismiss();
                            aliasProgressDialog.show();

                            // Saves the alias onto the user's row by id. The shared ACL is set on
                            // that row too.
                            ParseObject updateUserAliasObject = ParseObject.createWithoutData("_User", currentUserId);
                            updateUserAliasObject.setACL(MainActivity.pACL);
                            updateUserAliasObject.put("alias", aliasInputStr);
                            updateUserAliasObject.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    aliasProgressDialog.dismiss();
                                    if (e == null) {
                                        doneAliasAlert.show();

                                        // Reflect change in currentUserAlias
                                        ParseUser.getCurrentUser().put("alias", aliasInputStr);
                                        currentUserAlias = aliasInputStr;
                                    }
                                    else
                                    {
                                        // The alias popup comes back, so the alias can be given again
                                        Toast.makeText(con, "Failed to Save Alias", Toast.LENGTH_SHORT).show();
                                        // On failure the flag is set again and the same dialog
                                        // reopens with its text still in the box, so the alias can
                                        // be submitted again.
                                        gettingAliasBool = true;
                                        aliasAlert.show();
                                    }
                                }
                            });
                        }

                    }
                });
            }


        });

        // Shows the dialog at once; a pause before submit brings it back through gettingAliasBool.
        aliasAlert.show();

    }


}
