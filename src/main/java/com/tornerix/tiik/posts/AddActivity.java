/*
 * Creates a new post or edits one of the current user's, depending on the POST_ID extra; in edit
 * mode onCreate fills the fields from the stored post. savePost validates and builds the Parse
 * object: an edit is saved straight away, while a new post also gets ACL, owner and geopoint, and
 * a background reverse-geocode adds locality and postcode before the save. The save callback
 * reports through the activity result or MainActivity.editDoneBool, then finishes.
 */
package com.tornerix.tiik.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.tornerix.tiik.R;
import com.tornerix.tiik.main.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddActivity extends Activity {

    static final int PICK_PHOTO = 1;
    /**
     * Results a new post reports to its caller; an edit sets no result.
     */
    public static final int RESULT_POSTED = 2, RESULT_FAILED = 3;
    /**
     * Longest side in pixels for the stored image and thumbnail; jpegBytes shrinks to these but
     * never enlarges.
     */
    static final int IMAGE_MAX_PX = 1280, THUMB_MAX_PX = 320;

    String postId;
    /**
     * Null until a photo is picked here; an edit without a new pick leaves the stored image and
     * thumb untouched.
     */
    Bitmap photoBitmap;
    ImageView photoPreview;
    EditText titleField, priceField, tagsField;
    Spinner categorySpinner;
    Button postButton;
    ProgressBar addProgressBar;
    Geocoder geocoder;

    // The same categories as MainActivity's menu, in its order
    String[] categoryNames = {MainActivity.mensClothingStr, MainActivity.womensClothingStr, MainActivity.kidsClothingToysStr,
            MainActivity.videoGamingStr, MainActivity.phonesTabletsStr, MainActivity.pcsLaptopsStr, MainActivity.gadgetsCamerasStr,
            MainActivity.sportsFitnessStr, MainActivity.furnitureHomeStr, MainActivity.rentAccommodationStr,
            MainActivity.vehiclesTransportStr, MainActivity.freebiesSwapsStr};
    /**
     * Parallel to categoryNames: one spinner position indexes both arrays, so they must keep the
     * same length and order.
     */
    int[] categoryInts = {MainActivity.mensClothingInt, MainActivity.womensClothingInt, MainActivity.kidsClothingToysInt,
            MainActivity.videoGamingInt, MainActivity.phonesTabletsInt, MainActivity.pcsLaptopsInt, MainActivity.gadgetsCamerasInt,
            MainActivity.sportsFitnessInt, MainActivity.furnitureHomeInt, MainActivity.rentAccommodationInt,
            MainActivity.vehiclesTransportInt, MainActivity.freebiesSwapsInt};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_activity_add);

        // "" for a new Post, otherwise the id of the user's own Post to edit
        postId = getIntent().getStringExtra("POST_ID");
        geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

        photoPreview = (ImageView) findViewById(R.id.addPhotoPreview);
        titleField = (EditText) findViewById(R.id.addTitleField);
        priceField = (EditText) findViewById(R.id.addPriceField);
        tagsField = (EditText) findViewById(R.id.addTagsField);
        addProgressBar = (ProgressBar) findViewById(R.id.addProgressBar);

        categorySpinner = (Spinner) findViewById(R.id.addCategorySpinner);
        categorySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categoryNames));

        findViewById(R.id.addPhotoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
            }
        });

        postButton = (Button) findViewById(R.id.addPostButton);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePost();
            }
        });

        // Edit mode: the button is relabelled and the fields fill once the post arrives; a new
        // post starts empty.
        if (!postId.equals("")) {
            postButton.setText(R.string.addSaveStrRes);
            loadPost();
        }
    }

    private void loadPost() {
        // On a failed fetch the fields stay empty and no message is shown.
        ParseQuery.getQuery("Posts").getInBackground(postId, new GetCallback<ParseObject>() {
            public void done(ParseObject post, ParseException e) {
                if (e == null) {
                    titleField.setText(post.getString("title"));
                    priceField.setText(String.valueOf(post.getInt("price")));
                    List<String> tags = post.getList("tags");
                    StringBuilder tagStr = new StringBuilder();
                    // Joins tags with a comma and space, e.g. BIKE and RED give "BIKE, RED", which
                    // savePost splits back into the same list; a post with no tags list leaves the
                    // field empty.
                    for (int t = 0; tags != null && t < tags.size(); t++) {
                        tagStr.append(t == 0 ? "" : ", ").append(tags.get(t));
                    }
                    tagsField.setText(tagStr.toString());
                    // Selects the row whose category int matches; with no match the spinner keeps
                    // its first row.
                    for (int c = 0; c < categoryInts.length; c++) {
                        if (categoryInts[c] == post.getInt("category")) {
                            categorySpinner.setSelection(c);
                        }
                    }
                    // The full image is decoded only for the preview; photoBitmap stays null, so
                    // saving without a new pick keeps the stored files.
                    post.getParseFile("image").getDataInBackground(new GetDataCallback() {
                        public void done(byte[] data, ParseException e) {
                            if (e == null) {
                                photoPreview.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results without a URI are ignored.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream photoStream = getContentResolver().openInputStream(data.getData());
                photoBitmap = BitmapFactory.decodeStream(photoStream);
                photoStream.close();
                photoPreview.setImageBitmap(photoBitmap);
            } catch (Exception e) {
                Toast.makeText(this, "Unable to open photo.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void savePost() {
        // Titles are stored trimmed and upper-cased, e.g. " red bike " becomes RED BIKE.
        String title = titleField.getText().toString().trim().toUpperCase();
        String priceStr = priceField.getText().toString().trim();
        final boolean newPost = postId.equals("");

        // A photo is required only for a new post, since an edit may keep its stored one; title
        // and price are always required.
        if ((newPost && photoBitmap == null) || title.isEmpty() || priceStr.isEmpty()) {
            Toast.makeText(this, "Please add a photo, a title and a price.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The price field takes digits only
        int price = Integer.parseInt(priceStr);

        List<String> tags = new ArrayList<>();
        // Splits on any run of commas and whitespace, so "red, bike  kids" gives RED, BIKE, KIDS;
        // a leading separator yields an empty first piece, which is skipped.
        for (String tag : tagsField.getText().toString().toUpperCase().split("[,\\s]+")) {
            if (!tag.isEmpty()) {
                tags.add(tag);
            }
        }

        // For an edit, createWithoutData refers to the stored row by id, so only the fields put
        // below change on save.
        final ParseObject post = newPost ? new ParseObject("Posts") : ParseObject.createWithoutData("Posts", postId);
        post.put("title", title);
        post.put("price", price);
        post.put("tags", tags);
        post.put("category", categoryInts[categorySpinner.getSelectedItemPosition()]);
        post.put("manualUpdatedAt", new Date(System.currentTimeMillis()));
        if (photoBitmap != null) {
            post.put("image", new ParseFile("image.jpg", jpegBytes(photoBitmap, IMAGE_MAX_PX)));
            post.put("thumb", new ParseFile("thumb.jpg", jpegBytes(photoBitmap, THUMB_MAX_PX)));
        }

        // The button stays disabled because every path through the save callback finishes the
        // activity; meanwhile it blocks a second save.
        postButton.setEnabled(false);
        addProgressBar.setVisibility(View.VISIBLE);

        // Edits skip the ACL, owner, geopoint and address lookup, so those stored fields keep
        // their values.
        if (!newPost) {
            savePostToParse(post, false);
            return;
        }

        post.setACL(MainActivity.pACL);
        post.put("userId", ParseUser.getCurrentUser());
        // The position is read from MainActivity, not from a new location fix.
        final double latitude = MainActivity.getLatitudeOfUser(), longitude = MainActivity.getLongitudeOfUser();
        post.put("geolocation", new ParseGeoPoint(latitude, longitude));

        // Locality and postcode of the user's location, looked up off the main thread
        Tasks.executeInBackground(this, new BackgroundWork<List<Address>>() {
            @Override
            public List<Address> doInBackground() throws Exception {
                return geocoder.getFromLocation(latitude, longitude, 1);
            }
        }, new Completion<List<Address>>() {
            @Override
            public void onSuccess(Context context, List<Address> addresses) {
                // A null or empty result, which onError also produces, leaves no address, so both
                // fields get their empty markers.
                Address address = (addresses == null || addresses.isEmpty()) ? null : addresses.get(0);
                String locality = address == null ? null : address.getLocality();
                String postcode = address == null ? null : address.getPostalCode();
                post.put("locality", locality == null ? "" : locality);
                // A single space is the marker for no postcode
                post.put("postcode", postcode == null ? " " : postcode);
                savePostToParse(post, true);
            }

            @Override
            public void onError(Context context, Exception e) {
                // A failed lookup still saves the post, with an empty locality and the blank
                // postcode.
                onSuccess(context, null);
            }
        });
    }

    private void savePostToParse(ParseObject post, final boolean newPost) {
        post.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                // A new post reports success or failure to the activity that started this one; an
                // edit raises MainActivity.editDoneBool on success or shows a toast on failure.
                if (newPost) {
                    setResult(e == null ? RESULT_POSTED : RESULT_FAILED);
                } else if (e == null) {
                    MainActivity.editDoneBool = true;
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to save.", Toast.LENGTH_SHORT).show();
                }
                // Finishes in every case, so a failed save is not retried from this screen.
                finish();
            }
        });
    }

    static byte[] jpegBytes(Bitmap bitmap, int maxPx) {
        // The scale is capped at 1. Example: a 4000 by 3000 photo gives 1280/4000 = 0.32, so 1280
        // by 960, and for the thumb 0.08, so 320 by 240; an 800-pixel photo stays 800.
        float scale = Math.min(1f, (float) maxPx / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max(1, ...) keeps a thin image from rounding a side to zero: a 2000 by 1 bitmap at
        // 320 gives 0.16 for the short side, which rounds to 0.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality 85 out of 100; these bytes become the ParseFile content.
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
