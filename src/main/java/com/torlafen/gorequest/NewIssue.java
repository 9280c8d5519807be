/*
 * Runs the screen where a user composes and submits a new issue report: comments, contact details,
 * extra fields, a photo or video, and a location picked on a map. All draft state lives in the
 * shared GORequestApp object `ad`, so this activity mostly reads it, writes it and refreshes
 * labels through setFields and displayLocation. A location can come from four sources: GPS
 * callbacks into onLocationChanged, an address search answered through updateAddress, a map drag
 * passed from onCameraIdle through a one-second timer to MapMovedUIThread and then a reverse
 * lookup into updateLocation, or a gallery photo's EXIF tags. Every candidate is tested with
 * pointInFence before it is used. Submission adds a headless GenerateNewTaskFragment, and
 * restResponse receives the result, removes that fragment, records the issue locally and clears
 * the draft. The GPS lock value in `ad` is 0 for unlocked, 1 for locked to a photo fix and 2 for a
 * lock waiting on an accurate fix.
 */
package com.torlafen.gorequest;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class NewIssue extends AppCompatActivity implements OnMapReadyCallback, AdapterView.OnItemSelectedListener, RestClientInterface, GOLocationListener, AsyncReverseLookupInterface, AsyncLookupInterface, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener {
	/**
	 * Topic in effect at the last sameRequests call; onResume compares it with the current topic
	 * so that the nearby-request markers and the fence recheck run only when the topic changes.
	 */
	private String lastTopic = "";
	/**
	 * Request codes for startActivityForResult. In onActivityResult the three media codes (camera
	 * photo, gallery, video) take the photo path, and every other code only refreshes location and
	 * labels.
	 */
	private static final int CHANGE_COMMENTS 	= 1;
	private static final int CHANGE_CONTACT 	= 2;
	private static final int CHANGE_ISSUE 		= 3;
	private static final int CHANGE_PHOTO_CAMERA 	= 4;
	private static final int CHANGE_LOCATION	= 5;
	private static final int CHANGE_ADDITIONALINFO = 6;
	private static final int CHANGE_PHOTO_GALLERY 	= 7;
	private static final int CHANGE_VIDEO_CAMERA 	= 8;
	/**
	 * Used only by onRequestPermissionsResult, a separate callback from onActivityResult, so
	 * sharing the value 1 with CHANGE_COMMENTS does not clash.
	 */
	private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;
	
	private static final int GPS_ID = 2;
	private static final int ADDRESS_ID = 3;
	
	public GORequestApp 	ad;
	private View 			mapLayout;
	private Button 			submitButton;
	private Button 			comButton;
	private Button 			locationButton;
	private Button 			contButton;
	private Button 			issueButton;
	private Button 			additionalButton;
	private Button 			photoButton;
	/**
	 * Debounce timer for map drags; onCameraIdle cancels any pending one before scheduling a new
	 * one, so only the last pause in a drag is acted on.
	 */
	private Timer 			mapMoveTimer;
	/**
	 * One fixed scratch file inside the app directory. It holds camera output, a copied gallery
	 * image or a video thumbnail, and every decode reads from it. It is deleted after a successful
	 * submission.
	 */
	private File 			photoLocation;
	/**
	 * pointInFence enforces the geofence only while this is true. It is set when the geofence
	 * layer is drawn, when the GPS menu item is used and when the topic changes, and it is cleared
	 * when a map drag finds that the current issue location is itself outside.
	 */
	private boolean			fenceEnabled = false;
	/**
	 * Makes the outside-geofence GPS warning fire once; it is reset as soon as a fix falls inside
	 * again.
	 */
	private boolean			warnedOutsideFence = false;
	/**
	 * Original photo-button background, captured before a photo drawable replaces it, so removing
	 * the photo can put it back.
	 */
	private Drawable		orgPhotoBackground;
	/**
	 * Reason code saved by onCameraMoveStarted and read by onCameraIdle; only 1, a user gesture,
	 * leads to a new issue location.
	 */
	private int				whyMapMoved;
	/**
	 * Camera target saved when moveToDefaultLocation runs before the map exists; onMapReady uses
	 * it once and then clears it.
	 */
	private LatLng			initialLatLng;
	/**
	 * Log labels indexed by the map's move-reason code; index 0 is blank, and a code past the end
	 * falls back to its number in the callers' catch blocks.
	 */
	private final static String[] REASONS_MOVED = new String[]{"","Gesture","API","Developer"};
	private TextView 	    commentLabel;
	/**
	 * Headless fragment that performs the submission; its "generateNewCase" tag lets onCreate find
	 * it again after the activity is recreated.
	 */
	private GenerateNewTaskFragment	generateNewTaskFragment = null;
	private Fragment		mapFragment;
	private FragmentManager fmanager;
	/**
	 * Non-null while a submission is in flight; only this boolean survives recreation, and it is
	 * used to show the dialog again.
	 */
	private ProgressDialog 	progressDialog = null;
	/**
	 * True between onResume and onPause (and cleared in onDestroy); used so that callbacks
	 * arriving while the screen is hidden do not pop up dialogs.
	 */
	private boolean			isCurrentActivity = false;
	/**
	 * Non-empty while the success dialog is waiting to be acknowledged; it is saved in the
	 * instance state so the dialog comes back after a rotation.
	 */
	private String			submittedMessage = "";
	
    /**
     * Null until onMapReady runs, so every camera or marker call elsewhere checks it first.
     */
    GoogleMap 				supportMap;

  	
	/**
	 * Builds and wires the buttons, redraws an existing photo, starts the async map load and sets
	 * up submission. Text is filled in later by setFields from onResume, so no labels are set
	 * here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ad = (GORequestApp) getApplication();
        ad.GOLog("New: onCreate");

		setContentView(R.layout.new_issue);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("New Issue");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Because the path is fixed, a photo taken in an earlier instance of this screen is found
		// here whenever ad.isHasPhoto() is true.
		photoLocation = new File(ad.getAppDirectory(), "gorequestimage.jpg");

		comButton = findViewById(R.id.commentButton);
		setupButton(comButton, true);
		comButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent in = new Intent(NewIssue.this, Comments.class);
		        startActivityForResult(in, CHANGE_COMMENTS);
			}
		});

		contButton = findViewById(R.id.contactButton);
		setupButton(contButton, true);
		contButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(NewIssue.this, Contact.class);
				startActivityForResult(in, CHANGE_CONTACT);
			}
		});

		issueButton = findViewById(R.id.issueButton);
		setupButton(issueButton, false);
		// The issue and location buttons are display areas only; their text is written by
		// setFields and displayLocation.
		issueButton.setClickable(false);  // Use button as static display area now
		
		additionalButton = findViewById(R.id.additionalButton);
		setupButton(additionalButton, true);
		additionalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(NewIssue.this, AdditionalInfo.class);
				startActivityForResult(in, CHANGE_ADDITIONALINFO);
			}
		});

		locationButton = findViewById(R.id.locationButton);
		setupButton(locationButton, false);
		locationButton.setClickable(false);  // Use button as static display area now


		photoButton = findViewById(R.id.photoButton);
		setupButton(photoButton, false);
		// Captured here, before any photo drawable can replace it, so that the photo-removal path
		// can restore it.
		orgPhotoBackground = photoButton.getBackground();
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ad.GOLog("New: Photo onClick");
                
                new AlertDialog.Builder(NewIssue.this)
                .setTitle("Photo Source")
                .setMessage("Use camera or pick photo from gallery?")
                .setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int whichButton)
                    {
	                    try {
	                    	Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // A FileProvider content URI lets the camera app write straight into
                            // the private photoLocation file; the authority string has to match
                            // the provider declared for the app. The result comes back as
                            // CHANGE_PHOTO_CAMERA, and onActivityResult reads the file size to see
                            // whether the camera wrote to it.
                            Uri curUri = FileProvider.getUriForFile(NewIssue.this, "com.torlafen.accesshayward.provider", photoLocation);
                            in.putExtra(MediaStore.EXTRA_OUTPUT, curUri);
	                    	startActivityForResult(in, CHANGE_PHOTO_CAMERA);
	                    }
	                    catch (Exception e) {
                            ad.GOLog("Unable to start camera");
	                    }
                    }
                })
                .setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int whichButton)
                    {
                    	// Gallery access goes through the storage-permission check, which either
                    	// opens the picker at once or opens it later from
                    	// onRequestPermissionsResult.
                    	checkStoragePermission();
                    }
                })
                .show();
			}
		});

		// Show photo image if existing
		if (ad.isHasPhoto()) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Reuses the sample size that onActivityResult stored in `ad` when the photo was
			// taken, so recreation does not have to measure the full image again.
			opt.inSampleSize = ad.getPhotoButtonSampleSize();
			Bitmap bm = BitmapFactory.decodeFile(photoLocation.toString(), opt);
			bm = ad.rotateBitmap(bm, ad.getPhotoExifOrientation());

			// Button size in dp converted to pixels; at density 2.0 in portrait it is 200 by 240
			// px.
			float scale = getResources().getDisplayMetrics().density;
            int buttonW;
			int buttonH;

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                buttonW = (int)(105 * scale);
                buttonH = (int)(125 * scale);
            }
            else {
                 buttonW = (int)(100 * scale);
                 buttonH = (int)(120 * scale);
            }

			// set the size so that the image is not seen as rounded which drops pixels
			int newWidth = bm.getWidth();
			int newHeight = bm.getHeight();

			// The scale is fitted to the image's shorter side so the button is filled and the rest
			// is cropped. Portrait 300x600 in a 200x240 button: width is shorter, bScale = 200/300
			// = 0.667, giving 200x400. Landscape 600x300: bScale = 240/300 = 0.8, giving 480x240.
			if (newWidth > buttonW || newHeight > buttonH) {
				float bScale;

				if (newWidth < newHeight)
                    bScale = (float) buttonW / (float) newWidth;
				else
				    bScale = (float) buttonH / (float) newHeight;

				// create a matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map
				matrix.postScale(bScale, bScale);
				// create a resized bitmap
				bm.setDensity(Bitmap.DENSITY_NONE);
				bm = Bitmap.createBitmap(bm, 0, 0, newWidth, newHeight, matrix, true);
			}

			// align to top, bitmaps are always set left so no need to set
			BitmapDrawable d = new BitmapDrawable(null, bm);
            // With top gravity, any overflow from the fill-the-short-side scaling is cropped from
            // the bottom.
            d.setGravity(Gravity.TOP);
			
			photoButton.setBackgroundDrawable(d);

		}

		mapLayout = findViewById(R.id.mapLayout);

		fmanager = getSupportFragmentManager();
		// After recreation this recovers a fragment still submitting, so that restResponse can
		// remove it later.
		generateNewTaskFragment = (GenerateNewTaskFragment) fmanager.findFragmentByTag("generateNewCase");
        mapFragment = fmanager.findFragmentById(R.id.map);

        SupportMapFragment supportmapfragment = (SupportMapFragment) mapFragment;
        // onMapReady is called once the map is available; until then supportMap stays null.
        supportmapfragment.getMapAsync(this);
		
		submitButton = findViewById(R.id.submitButton);
		setupButton(submitButton, false);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String errors;

				// The geofence check runs first and only when the topic uses a location and one is
				// set; otherwise requiredFieldsNotEntered returns a message, and an empty string
				// means everything is present.
				if (ad.topicHasLocation() && ad.getIssueLocation() != null && !pointInFence(ad.getIssueLocation().getLongitude(), ad.getIssueLocation().getLatitude())) {
					errors = "You are currently outside the agency limits.  You will need to move within the agency limits or manually change the issue location in order to submit the issue.";
				}
				else
					errors = ad.requiredFieldsNotEntered();

				if (errors.length() > 0) {
					new AlertDialog.Builder(NewIssue.this)
							.setTitle("Fields Required")
							.setMessage(errors)
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int whichButton)
								{
								}
							})
							.show();
				}
				else {
					displayProgressDialog();
					// The fragment gets the photo path and the stored size and orientation, plus
					// the video file name, which is empty when there is no video.
					generateNewTaskFragment = GenerateNewTaskFragment.newInstance(ad.isHasPhoto(), photoLocation.toString(), ad.getPhotoOrgWidth(), ad.getPhotoOrgHeight(), ad.getPhotoExifOrientation(), ad.getVideoFileName());
					// Added with no container as a headless worker; the tag is what onCreate looks
					// up after recreation.
					fmanager.beginTransaction().add(generateNewTaskFragment, "generateNewCase").commit();
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.menu_new, menu);

		MenuItem item = menu.findItem(R.id.GPS_ID);

		if (!ad.topicHasLocation()) {
			item.setVisible(false);
			menu.findItem(R.id.ADDRESS_ID).setVisible(false);
		}
		else {
			menu.findItem(R.id.ADDRESS_ID).setVisible(true);

			if (ad.isLocationOverridden() || ad.getGPSLocked() == 1)
				item.setVisible(true);
			else
				item.setVisible(false);
		}

	    return super.onCreateOptionsMenu(menu);
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  	switch (item.getItemId()) {
			case R.id.ADDRESS_ID:
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				final EditText input = new EditText(this);
				input.setHint("Enter address");
				alert.setView(input);

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString().trim();
						// The trimmed text and this activity are handed to AsyncLookup, which
						// reports back through this activity's callback methods.
						new AsyncLookup(getBaseContext(), ad, NewIssue.this, value);
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

				alert.show();
	  			break;

			case R.id.GPS_ID:
				if (ad.getGpsLocation() != null) {
					// The fence is forced on so the GPS fix is always tested here, even if a map
					// drag had switched it off.
					fenceEnabled = true;
					if (!pointInFence(ad.getGpsLocation().getLongitude(), ad.getGpsLocation().getLatitude())) {
						new AlertDialog.Builder(this)
								.setMessage("We cannot use your location as you are not currently in the agency boundary")
								.setNeutralButton("OK", null)
								.show();
                    } else {
						// Clearing the override and the lock puts the screen back into GPS-driven
						// mode, so later onLocationChanged and onAddressChanged calls are accepted
						// again.
						ad.setLocationOverridden(false);
						ad.setGPSLocked(0);
						ad.addLocationNotification(this);
						ad.requireLocationUpdate(true);
						ad.setIssueLocation(ad.getGpsLocation());
						ad.setIssueAddress(ad.getGpsAddress());

						// Passing the fix through onLocationChanged reuses its fence-warning logic
						// and refreshes the location text and camera.
						if (ad.getGpsLocation() != null)
							onLocationChanged(ad.getGpsLocation());
					}
                }

	  			break;

			default:
				return super.onOptionsItemSelected(item);
	  	}

		return true;
	}

	/**
	 * If permission is already granted the picker opens at once. If a rationale should be shown, a
	 * dialog asks first and requests permission only on Ok. Otherwise permission is requested
	 * directly, and the picker opens from onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				new AlertDialog.Builder(this)
				.setTitle("Storage Permission")
						.setMessage("In order to access your photo gallery we need you to accept this app accessing your photo storage.")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int whichButton)
							{
								requestStoragePermission();
							}
						})
						.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int whichButton)
							{
							}
						})
						.show();

			} else {
				requestStoragePermission();
			}
		}
		else {
			getGallery();
		}

	}

	private void requestStoragePermission() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
	}

	private void getGallery() {
		Intent in = new Intent(Intent.ACTION_PICK);
		in.setType("image/*");
		startActivityForResult(in, CHANGE_PHOTO_GALLERY);
	}

		/**
		 * Only the storage request is handled; a denial or an empty result simply leaves the
		 * picker closed.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode,
				String permissions[], int[] grantResults) {
			switch (requestCode) {
				case MY_PERMISSIONS_REQUEST_STORAGE: {
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

						getGallery();

					}
					return;
				}
				default:
					break;
			}
		}

	@Override
	public void updateAddress(Address address) {
		if (address != null) {
			if (!pointInFence(address.getLongitude(), address.getLatitude())) {
				String errMsg;

				if (address.getAddressLine(0) != null)
					errMsg = address.getAddressLine(0);
				else
					errMsg = "The location you specified";

				errMsg += " is outside the agency limits.";

				new AlertDialog.Builder(this)
						.setMessage(errMsg)
						.setNeutralButton("OK", null)
						.show();
			}
			else {
				Location curLocation = new Location("Lookup");
				curLocation.setLongitude(address.getLongitude());
				curLocation.setLatitude(address.getLatitude());
				// Accuracy 0 and the current time mark this as an exact, manually chosen point
				// rather than a GPS reading.
				curLocation.setAccuracy(0.0f);
				curLocation.setTime(System.currentTimeMillis());
				ad.GOLog("LocationMap: updateAddress: set lastLocation to " + curLocation.toString());

				// As after a map drag, GPS updates are no longer needed once the point is set by hand
				releaseGpsWhileFollowing();
				ad.setLocationOverridden(true);

				ad.setIssueLocation(curLocation);
				String fullStreet = "";
				if (address.getAddressLine(0) != null) {
					fullStreet = address.getAddressLine(0);
				}
				ad.setIssueAddress(fullStreet);

				// displayLocation moves the camera with moveCamera, a non-gesture move, so
				// onCameraIdle does not treat this as a new user pick.
				displayLocation();
			}
		}
		else {
			ad.GOLog("LocationMap: updateAddress: address lookup failed");
			Toast.makeText(getApplicationContext(), "Address not found", Toast.LENGTH_LONG).show();
		}
	}


	@Override
    public void onMapReady(GoogleMap map) {
    	supportMap = map;

        // Setup the Camera listeners
        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveStartedListener(this);
        supportMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Show the info window and consume the event so the camera does not move
            	marker.showInfoWindow();

                // Returning true consumes the tap, so the map's default behaviour of centring on
                // the marker does not run.
                return true;
            }
        });

        if (ad.getIssueLocation() != null)
            supportMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(ad.getIssueLocation().getLatitude(), ad.getIssueLocation().getLongitude())));
        else if (initialLatLng != null) {
			supportMap.moveCamera(CameraUpdateFactory.newLatLng(initialLatLng));
			// Cleared so the saved default applies only to this first camera placement.
			initialLatLng = null;
		}
		else {
			displayLocation();
        }

		if (ad.hasGeofence()) {
			// Each feature from getInvertedGeofence is filled with 0xa0000000, black at alpha 160
			// of 255, to shade that area on the map.
			GeoJsonLayer layer = new GeoJsonLayer(supportMap, ad.getInvertedGeofence());

			for (GeoJsonFeature feature : layer.getFeatures()) {
				GeoJsonPolygonStyle style = new GeoJsonPolygonStyle();
				style.setFillColor(0xa0000000);

				feature.setPolygonStyle(style);
			}

			layer.addLayerToMap();
			// The fence is enforced from here on once a geofence exists and has been drawn.
			fenceEnabled = true;
		}
    }
	
	/**
	 * Tests a point against the first feature of ad.getGeofence(); x is longitude and y is
	 * latitude, the GeoJSON order. It always returns true when there is no geofence, when it is
	 * disabled in `ad`, or when fenceEnabled is false. Ring 0 of each polygon is the outer ring
	 * and later rings are holes.
	 */
	private boolean pointInFence(double x, double y) {
		boolean result = true;

		if (ad.hasGeofence() && !ad.isDisableFence() && fenceEnabled) {       // its point, format [long, lat]
        try {
            String geoType = ad.getGeofence().getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getString("type");
            JSONArray coordinates       = ad.getGeofence().getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");

            // if its a single polygon then make it look like that of a mulit-polygon so we only have to check one case
            if (geoType.equals("Polygon")) {
                 // Wraps a plain Polygon so it has the MultiPolygon shape: [[ring, hole...]]
                 // becomes [[[ring, hole...]]], a list of polygons that one loop can handle.
                 JSONArray tarray = new JSONArray();
                 tarray.put(coordinates);
                 coordinates = tarray;
            }

            int numPolygons = coordinates.length();

            // From this point the answer is false unless some polygon's outer ring contains the
            // point.
            result = false;    // assume not in fence till proven otherwise

            for (int i = 0; i < numPolygons; i++) {
                JSONArray curPolygon = coordinates.getJSONArray(i);

                // Make sure its in the outer ring
                if (pointInPolygon(x, y, curPolygon.getJSONArray(0))) {
                    result = true;

                    // Now need to make sure its not in any of the holes
                    int numRings = curPolygon.length();

                    for (int j = 1; j < numRings; j++) {
                        if (pointInPolygon(x, y, curPolygon.getJSONArray(j))) {
                            ad.GOLog("NewIssue: pointInFence: (" + y + "," + x + ") in polygon but in hole");
                            return false;
                        }
                    }

                    // The first polygon whose outer ring contains the point decides the result;
                    // rings of later polygons are not examined.
                    break;      // so don't need to check any other polygons if this one worked
                }
            }

            if (result == false) {
                ad.GOLog("NewIssue: pointInFence: (" + y + "," + x + ") not in polygon");
            }
        }
        catch (Exception ignored) {
            // Any JSON error, such as a missing "features" entry, makes every point count as
            // outside.
            result = false;
        }
		}

		return result;
	}

	/**
	 * Even-odd ray casting, with vertices given as [lng, lat]. For each edge (j to i) that
	 * straddles testy, it toggles when the crossing lies east of testx. Unit square
	 * (0,0),(1,0),(1,1),(0,1) with point (0.5,0.5): edge (0,1)-(0,0) crosses at x=0, no toggle;
	 * edge (1,1)-(1,0) crosses at x=1, toggle; result true. The strict straddle test guarantees
	 * lat_j != lat_i, so the division never divides by zero. A vertex that fails to parse makes
	 * its edges count as non-crossing.
	 */
	private boolean pointInPolygon(double testx, double testy, JSONArray polygon) {
		boolean result = false;
		int nvert = polygon.length();
        int i, j;
        double lat_i, lat_j, lng_i, lng_j;

        for (i = 0, j = nvert-1; i < nvert; j = i++) {
        	try {
	    		lat_i = polygon.getJSONArray(i).getDouble(1);
	    		lat_j = polygon.getJSONArray(j).getDouble(1);
	    		lng_i = polygon.getJSONArray(i).getDouble(0);
	    		lng_j = polygon.getJSONArray(j).getDouble(0);

	    		if ( ((lat_i > testy) != (lat_j > testy)) &&
	    				(testx < (lng_j - lng_i) * (testy - lat_i) / (lat_j - lat_i) + lng_i) )
	    			result = !result;
        	}
        	catch (Exception ignored) {

        	}
        }

        return result;
	}
	
    /**
     * Recolours the button's StateListDrawable in place. It expects at least three children, with
     * index 2 the normal state and index 0 the pressed state, and colour strings in "#RRGGBB"
     * form. The pressed fill inserts alpha 80 hex (about 50%), so "#1A73E8" becomes "#801A73E8".
     */
    private void setupButton(Button curButton, boolean addChevron) {
        curButton.setTextColor(Color.parseColor(ad.getButtonTextColor()));
        curButton.setAllCaps(false);
    		
    	StateListDrawable bgShape = (StateListDrawable)curButton.getBackground();
    	
		DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState)bgShape.getConstantState();

		Drawable[] children = dcs.getChildren();
		
		GradientDrawable target = (GradientDrawable) children[2];

		//Set background color (normal)
			target.setColor(Color.parseColor(ad.getButtonColor()));
		//Set border color, and size
			target.setStroke(2, Color.parseColor(ad.getButtonBorderColor()));


		// Pressed
		GradientDrawable target1 = (GradientDrawable) children[0];

        target1.setColor(Color.parseColor(ad.getButtonColor().replace("#", "#80")));
		target1.setStroke(2, Color.parseColor(ad.getButtonBorderColor()));

		// A 15x30 open ">" path, stroked in the text colour and placed to the right of the label,
		// marks buttons that open another screen.
		if (addChevron) {
			Path p = new Path();
			p.moveTo(0f, 0f);
			p.lineTo(15f, 15f);
			p.lineTo(0f, 30f);

			ShapeDrawable sd = new ShapeDrawable(new PathShape(p, 15f, 30f));
			sd.setIntrinsicHeight(30);
			sd.setIntrinsicWidth(15);
			sd.getPaint().setStrokeWidth(3);
			sd.getPaint().setColor(Color.parseColor(ad.getButtonTextColor()));
			sd.getPaint().setStyle(Paint.Style.STROKE);

			curButton.setCompoundDrawablesWithIntrinsicBounds(null, null, sd, null);
		}
    }
    
	@Override
	public void onCameraMoveStarted(int reason) {
		whyMapMoved = reason;

		String moveReason;

		try {
			moveReason = REASONS_MOVED[reason];
		}
		catch (Exception e) {
			moveReason = Integer.toString(reason);
		}

		ad.GOLog("NewIssue: onCameraMoveStarted: " + moveReason);
	}


	@Override
	public void onCameraIdle() {
	
		String moveReason;

		try {
			moveReason = REASONS_MOVED[whyMapMoved];
		}
		catch (Exception e) {
			moveReason = Integer.toString(whyMapMoved);
		}
		
		ad.GOLog("NewIssue: onCameraIdle: reason: " + moveReason);

		if (mapMoveTimer != null) {
    		mapMoveTimer.cancel();
    		mapMoveTimer.purge();
    	}

		// moveCamera and animateCamera calls made by this class report non-gesture reasons, so
		// they never start the timer and cannot loop back into MapMovedUIThread.
		if (whyMapMoved == REASON_GESTURE) {
	    	mapMoveTimer = new Timer();
	        // TimerTask runs on the timer's own thread, so MapMoved posts the real work to the UI
	        // thread, where the map and dialogs may be used.
	        mapMoveTimer.schedule(new TimerTask() {
	        	public void run() {
	        		MapMoved();
	        	}
	        }, 1000);
		}
	}

	/**
	 * Turns a finished user drag into an issue location. The camera centre is checked for a
	 * plausible latitude and then against the fence; an outside point snaps the camera back with a
	 * warning. An inside point that moved at least 5 m from the current issue location becomes a
	 * manual override and starts a reverse address lookup.
	 */
	private Runnable MapMovedUIThread = new Runnable() {
		public void run() {
			if (supportMap != null) {
				CameraPosition curPos = supportMap.getCameraPosition();
				LatLng newLocation = curPos.target;

				// Ignore invalid locations
				if (newLocation.latitude < 15) {
					ad.GOLog("MapMovedUIThread: INVALID new location = " + newLocation.latitude + "," + newLocation.longitude + ", ignoring.");
				}
				else if (!pointInFence(newLocation.longitude, newLocation.latitude)) {

					if (ad.getIssueLocation() == null)
						moveToDefaultLocation();
					else {
						// If the current issue location fails the fence too, the fence is switched
						// off so the user is not stuck unable to choose any point.
						if (!pointInFence(ad.getIssueLocation().getLongitude(), ad.getIssueLocation().getLatitude()))
							fenceEnabled = false;


						// Snaps the camera back to the last accepted point; animateCamera is not a
						// gesture, so this does not restart the drag handling.
						supportMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(ad.getIssueLocation().getLatitude(), ad.getIssueLocation().getLongitude())));
					}

					new AlertDialog.Builder(NewIssue.this)
							.setMessage("The location you specified is outside the agency limits.")
							.setNeutralButton("OK", null)
							.show();
				}
				else {
					Location curLocation = new Location("Lookup");
					curLocation.setLongitude(newLocation.longitude);
					curLocation.setLatitude(newLocation.latitude);

					float theDistance;
					
					if (ad.getIssueLocation() == null)
						theDistance = 0;
					else
						theDistance = curLocation.distanceTo(ad.getIssueLocation());

					ad.GOLog("MapMovedUIThread: distance from Issue Location " + theDistance + ", new location = " + curLocation.toString());

					//  Only take the new location when the map moved at least 5 meters
					if (ad.getIssueLocation() == null || !(theDistance < 5.0)) {
						curLocation.setAccuracy(0.0f);
						curLocation.setTime(System.currentTimeMillis());
						ad.GOLog("NewIssue: MapMovedUIThread: set lastLocation to " + curLocation.toString());


						// If we are not overriding location and GPS is not locked down then
						//   we can turn off GPS updates as we will be overriding them
						if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
							ad.GOLog("NewIssue: MapMovedUIThread: no longer need GPS updates");
							ad.removeLocationNotification(NewIssue.this);
							ad.requireLocationUpdate(false);
						}

						ad.setLocationOverridden(true);
						ad.setIssueLocation(curLocation);

						// The reverse lookup fills in the street address for the new point through
						// this activity's callbacks, such as updateLocation.
						new AsyncReverseLookup(getBaseContext(), ad, NewIssue.this, curLocation);
					}
				}
			}
		}
	};
	
	private void MapMoved() {
		runOnUiThread(MapMovedUIThread);
	}
	
	/**
	 * Indeterminate spinner; its presence in progressDialog is what onSaveInstanceState records.
	 */
	private void displayProgressDialog() {
	    progressDialog = ProgressDialog.show(this, "", "Sending information.\nPlease wait...",true);
	}
		
	@Override
	public void onResume() {
	    super.onResume();
        ad.GOLog("New: onResume");

        isCurrentActivity = true;

        ad.setNewIssueActivity(this);
        
        if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
	        ad.addLocationNotification(this);
	        ad.requireLocationUpdate(true);
        	// Copies the newest GPS address and fix into the draft, so coming back to the screen
        	// shows the current reading.
        	ad.setIssueAddress(ad.getGpsAddress());
        	ad.setIssueLocation(ad.getGpsLocation());
        }
        
        if (ad.getIssueLocation() == null) {
        	// With no location from any source, the map is centred on the configured default
        	// instead.
        	moveToDefaultLocation();
        }
	  
	    setFields();
		
		// Display disclaimer if not already displayed
		if (!ad.isDisplayedDisclaimer() && ad.getDisclaimer().length() > 0) {
			// The flag is set before the dialog is shown, so the disclaimer appears once for the
			// app's state and not on every resume.
			ad.setDisplayedDisclaimer(true);
			new AlertDialog.Builder(this)
			.setMessage(ad.getDisclaimer())
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int whichButton)
				{
				}
			})
			.show();
		}

		// When the topic changed and it has a location, check that the location is inside the fence
		if (!lastTopic.equals(ad.getTopic()) && ad.topicHasLocation()) {
			// sameRequests also stores the new topic in lastTopic, which is what keeps this block
			// from running again on the next resume.
			sameRequests();		// Can be called with null supportMap


			if (ad.getIssueLocation() != null) {
				// A new topic always re-enables the fence, even if an earlier map drag turned it
				// off.
				fenceEnabled = true;
	
				if (!pointInFence(ad.getIssueLocation().getLongitude(), ad.getIssueLocation().getLatitude())) {
					// if set location outside of fence to the default location, if no default
					//	location then showing last location
					moveToDefaultLocation();
	
					// Clearing the location and marking it overridden stops GPS from refilling the
					// outside point; the user must drag the map, search or use the GPS item.
					ad.setIssueLocation(null);
					ad.setIssueAddress(null);
					releaseGpsWhileFollowing();
					ad.setLocationOverridden(true);
					
					ad.GOLog("NewIssue: onResume: Warn user that is outside of geofence");
	
					new AlertDialog.Builder(this)
					.setMessage("You are currently outside the agency limits.  You can manually move the map or search for an address, or use the GPS button once you are inside the agency limits.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int whichButton)
						{
						}
					})
					.show();
				}
			}
		}		
	}
	
	@Override
	public void onDestroy() {
        ad.GOLog("New: onDestroy");
	    isCurrentActivity = false;
		if (mapMoveTimer != null)
			mapMoveTimer.cancel();
		super.onDestroy();
	}
	
    @Override
    public void onPause() {
        ad.GOLog("New: onPause");
        
        isCurrentActivity = false;

        ad.setNewIssueActivity(null);
        ad.saveData();

        releaseGpsWhileFollowing();

		super.onPause();
    }

	/**
	 * Stops this screen's GPS updates while the issue location follows GPS, that is while it is
	 * neither set by hand nor locked to a photo's fix; in those states they were stopped already.
	 */
	private void releaseGpsWhileFollowing() {
		if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
			ad.removeLocationNotification(this);
			ad.requireLocationUpdate(false);
		}
	}

	//  Need to save and restore progress state for screen orientation changes
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Dialogs are not kept across recreation, so only whether one was up and the pending
		// success text are saved; onRestoreInstanceState shows them again.
		savedInstanceState.putBoolean("progressDialog", progressDialog != null);
		savedInstanceState.putString("submittedMessage", submittedMessage);
	}
	
	@Override
	public void onRestoreInstanceState (Bundle savedInstanceState) {
		// Runs before onResume on recreation; it refreshes labels and shows the progress or
		// success dialog again if one was up.
		if (savedInstanceState != null) {
			setFields();
	
			if (savedInstanceState.getBoolean("progressDialog"))
				displayProgressDialog();
	
			submittedMessage = savedInstanceState.getString("submittedMessage"); 
			if (submittedMessage.length() > 0)
				displaySubmittedMessage();
		}
		
	    super.onRestoreInstanceState(savedInstanceState);
	} 

	// Results from issue submission
	public void restResponse(JSONObject ret) {
		ad.GOLog("New: back from rest with:" + ret.toString());
		
		// commitAllowingStateLoss is used because the response can arrive after the activity has
		// saved its state.
		fmanager.beginTransaction().remove(generateNewTaskFragment).commitAllowingStateLoss();
		generateNewTaskFragment = null;
				
		try {
			progressDialog.dismiss();		// can get an error if app was recreated and then receive message complete
		}
		catch (Exception e) {
			
		}
		
		progressDialog = null;
		
		// Defaults to 1 so that a reply without an "error" field counts as a failure.
		int err = 1;
		
		try {
			err = ret.getInt("error");
		} 
		catch (JSONException e) {
		}
		
		if (err != 0) {
			String errorStr = "Network error";
			try {
				errorStr = ret.getString("errorStr");
			} 
			catch (JSONException ignored) {
			}

			new AlertDialog.Builder(this)
			.setTitle("Issue Submission Error")
			.setMessage("Your issue could not be submitted. \n" + errorStr)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int whichButton)
				{
				}
			})
			.show();
		}
		else {
			//  Since it sent OK go ahead and throw out old log so it won't continue to grow
            ad.resetGOLog();
				
			String displayId = "unknown";
			String url = "";
			String site = "";
			String status = "";
			
			try {
				displayId = ret.getString("displayId");
			}
			catch (JSONException ignored) {
			}
			
			try {
				url =  ret.getString("url");
			}
			catch (JSONException ignored) {
			}
			
			try {
				site = ret.getString("site");
			}
			catch (JSONException ignored) {
			}
			
			try {
				status = ret.getString("status");
			}
			catch (JSONException ignored) {
			}
			
			//  Save off image to storage of smallest possible size, this is used on issue list
			String thumbnailFilename = "";
			
			if (ad.isHasPhoto()) {
				try {
					// Sample size aims for a short side of about 200 px. For a 4000x3000 photo,
					// wFactor is 20 and hFactor is 15, so 15 is used; the decoder rounds it down
					// to a power of two, 8, giving 500x375. Photos under 200 px give 0, which
					// decodes at full size.
					int wFactor = ad.getPhotoOrgWidth() / 200;
					int hFactor = ad.getPhotoOrgHeight() / 200;
	
					int sampleSize = Math.min(wFactor, hFactor);
	
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize = sampleSize;
					Bitmap bm = BitmapFactory.decodeFile(photoLocation.toString(), opt);
					bm = ad.rotateBitmap(bm, ad.getPhotoExifOrientation());
					
					// The thumbnail is named after the issue's displayId and written to the app's
					// private files; the name is stored with the issue record.
					thumbnailFilename = "gorequest" + displayId + ".png";
					
	                FileOutputStream fo;
            		fo = this.openFileOutput(thumbnailFilename, Context.MODE_PRIVATE);
	                // PNG is lossless, so the quality value 10 has no effect here.
	                bm.compress(Bitmap.CompressFormat.PNG, 10, fo);
	
	                fo.flush();
	                fo.close();
				}
				catch (IOException e) {
					ad.GOLog("New: restResponse: Unable to make thumbnail image, exception: " + e.toString());
				}
			}
			
			// Short month/day/two-digit-year form, without leading zeros, stored with the record.
			String curDate = DateFormat.format("M/d/yy", new Date()).toString();
			
			// Adds the submitted issue to the local store that the issue list reads.
			ExistingIssues existingIssues = new ExistingIssues(this);
			existingIssues.insert(displayId, url, site, status, ad.getTopic(), curDate, ad.getIssueAddress(), thumbnailFilename);
			existingIssues.close();
			
			//  Clear fields to nothing
			if (!ad.isRememberTopic()) {
				ad.setTopic("");
				ad.setTopicRow(0);
			}
			
			if (ad.isLocationOverridden())
				ad.setLocationOverridden(false);
			
			ad.setGPSLocked(0);
			
			ad.setDescription("");
			ad.saveData();
			
			ad.setHasPhoto(false);
			ad.setVideoFileName("");
			ad.setPhotoOrgWidth(0);
			ad.setPhotoOrgHeight(0);
			ad.setPhotoExifOrientation(0);
			ad.setPhotoButtonSampleSize(0);
			photoLocation.delete();

			// Keys are kept and only the values are blanked, so the set of extra fields for the
			// topic stays intact.
			for (Map.Entry<String, String> entry : ad.getAllAdditionalFields().entrySet())
				ad.setAdditionalField(entry.getKey(), "");
			
			String extraMsg = null;
			try {
				extraMsg = ret.getString("msg");
			}
			catch (JSONException ignored) {
			}
			
			// A server "msg" uses "|" as a line break, so "Thanks|Ref 12" is shown on two lines;
			// with no message the issue number is shown instead.
			if (extraMsg == null || extraMsg.length() == 0)
				submittedMessage = "Your issue number is " + displayId;
			else
				submittedMessage = extraMsg.replace("|", "\n");
			
			displaySubmittedMessage();
		}
	}

	
	/**
	 * Clears the map and, for a non-empty topic, asks the server for existing requests of the same
	 * topic and adds a yellow marker for each one. It works even before the map is ready, apart
	 * from the marker calls inside the response.
	 */
	private void sameRequests() {
    	lastTopic = ad.getTopic();						// So only do same requests if topic changes

    	if (supportMap != null)
    		supportMap.clear();

    	if (ad.getTopic().length() != 0) {
			String url;
			try {
				// The topic is URL-encoded, so "Pot Hole" is sent as classificationText=Pot+Hole.
				url = ad.getBaseURL() + "?cmd=samerequests&asres=1&classificationText=" + URLEncoder.encode(ad.getTopic(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return;
			}


			// Request a JSON response from the provided URL and mark each result on the map.
			JsonObjectRequest jsObjRequest = new JsonObjectRequest
					(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

						public void onResponse(JSONObject response) {
							try {
								JSONArray results = response.getJSONArray("results");

								for (int i = 0; i < results.length(); i++) {
									JSONObject curItem = results.getJSONObject(i);

									String location = curItem.getString("location");
									// "locationCoord" is "lng,lat", so "10.5,45.2" gives
									// LatLng(45.2, 10.5).
									String[] locParts = curItem.getString("locationCoord").split(",");

									supportMap.addMarker(new MarkerOptions()
											.position(new LatLng(Double.parseDouble(locParts[1]), Double.parseDouble(locParts[0])))
											.title(ad.getTopic())
											.snippet(location)
											.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
								}
							} catch (Exception ignored) {

							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							ad.GOLog("NewIssue: sameRequests: error:" + error.toString());
						}
					});

			// Sent through the app's shared Volley queue; Volley calls the listeners on the main
			// thread, where map calls are allowed.
			ad.addToRequestQueue(jsObjRequest);
		}
	}



	/**
	 * Shows the confirmation. OK clears submittedMessage, so a later recreation will not show it
	 * again, and returns to MainGORequest with CLEAR_TOP, which removes the activities above it.
	 */
	private void displaySubmittedMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Issue Submitted"); 
		builder.setMessage(submittedMessage); 
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int whichButton)
			{
				submittedMessage = "";
				
				dlg.dismiss();
		  		Intent in = new Intent(NewIssue.this, MainGORequest.class);
            	in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(in);
			}
		});
		builder.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// An empty topic after returning from the issue picker closes this screen.
		if (requestCode == CHANGE_ISSUE && ad.getTopic().length() == 0) {	// They selected no topic, if in new then kill the new screen
			finish();	// Kill the new if they hit no topic in the issue list
		} 
		else if (requestCode != CHANGE_PHOTO_CAMERA && requestCode != CHANGE_PHOTO_GALLERY && requestCode != CHANGE_VIDEO_CAMERA) {
			if (requestCode == CHANGE_LOCATION && ad.isLocationOverridden()) {
				ad.removeLocationNotification(this);
			}

            // Don't overwrite gps reading if aren't supposed to look there
            if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1 && ad.getGpsLocation() != null) {
                ad.setIssueAddress(ad.getGpsAddress());
                ad.setIssueLocation(ad.getGpsLocation());

                if (ad.getGPSLocked() == 2 && ad.getGpsLocation().getAccuracy() <= ad.getLockGPSAccuracy()) {
                    ad.GOLog("New: onActivityResult: Accuracy good (got: " + ad.getGpsLocation().getAccuracy() + ", needed: " + ad.getLockGPSAccuracy() + "), lock GPS.");

                    ad.removeLocationNotification(this);
                    ad.requireLocationUpdate(false);
                    ad.setGPSLocked(1);
                }
            }

			setFields();
		}
		else if (resultCode != RESULT_OK){
            // They may have backed out and left photo alone, if user previously had a photo
            //   then ask if want to remove it and if they do remove it then show text message
            //   that photo was removed
            if (ad.isHasPhoto()) {
                new AlertDialog.Builder(NewIssue.this)
                        .setTitle("Remove Photo?")
                        .setMessage("Do you want to remove the Previous photo?.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int whichButton) {
                                ad.setHasPhoto(false);
                                ad.setVideoFileName("");
                                ad.setPhotoOrgWidth(0);
                                ad.setPhotoOrgHeight(0);
                                ad.setPhotoExifOrientation(0);
                                ad.setPhotoButtonSampleSize(0);

                                // Clearing the background before restoring the saved one drops the
                                // photo drawable.
                                photoButton.setBackgroundDrawable(null);
                                photoButton.setText("Add Photo");
                                photoButton.setBackgroundDrawable(orgPhotoBackground);

                                // They removed photo, if gps was locked, need to reenable it
                                if (!ad.isLocationOverridden() && ad.getGPSLocked() == 1) {
                                    ad.GOLog("New: onActivityResult: user removed photo and gps was locked so reenable gps");
                                    ad.addLocationNotification(NewIssue.this);
                                    ad.requireLocationUpdate(true);
                                    ad.setIssueAddress(ad.getGpsAddress());
                                    ad.setIssueLocation(ad.getGpsLocation());
                                }

                                if (!ad.isLocationOverridden())
                                    ad.setGPSLocked(0);

                                setFields();
                            }
                        })
                        .setNeutralButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int whichButton) {
                                // do nothing
                            }
                        })
                        .show();
            }
        } else {
			// A video's file path is read from the media DATA column, and a mini thumbnail is
			// saved as a JPEG into photoLocation so the photo code below can show it.
			if (requestCode == CHANGE_VIDEO_CAMERA) {
				ad.GOLog("Video stored to: "+ data.getData().toString());
				Uri selectedImage = data.getData();
				String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE };
				Cursor cursor = getContentResolver().query(selectedImage, projection, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(projection[0]);
				String videoPath = cursor.getString(columnIndex);
				ad.setVideoFileName(videoPath);

				Bitmap bitmapThumb = ThumbnailUtils.createVideoThumbnail(videoPath,MediaStore.Images.Thumbnails.MINI_KIND);

				try {
					FileOutputStream fo;
					fo = new FileOutputStream(photoLocation.toString());

					bitmapThumb.compress(Bitmap.CompressFormat.JPEG, 10, fo);
					fo.flush();
					fo.close();
				}
				catch (Exception e) {
					ad.GOLog("Exception: "+e);
				}

				cursor.close();
			}
			else
				ad.setVideoFileName("");

			if (requestCode == CHANGE_PHOTO_GALLERY) {
				            
	            ad.GOLog("New: onActivityResult: back from selecting photo from gallery");

				// The gallery URI is resolved to a file path through the DATA column and then
				// copied into photoLocation, so the decode steps below read the same file as for
				// the camera.
				Uri selectedImage = data.getData();
		        String[] filePathColumn = { MediaStore.Images.Media.DATA };
		        Cursor cursor = getContentResolver().query(selectedImage,
		                filePathColumn, null, null, null);
		        cursor.moveToFirst();
		 
		        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		        String path = cursor.getString(columnIndex);
		        cursor.close();
			 
		        //  Copy file to temp location where expecting so don't have to rework so much code
		        try {
		        	File srcFile = new File(path);
		        	FileChannel src = new FileInputStream(srcFile).getChannel();
		        	FileChannel dst = new FileOutputStream(photoLocation).getChannel();
		        	dst.transferFrom(src, 0, src.size());
		        	src.close();
		        	dst.close();
		        }
		        catch (Exception e) {
		            ad.GOLog("New: onActivityResult: Exception copying file:" + e);
		        }

	            // Use the photo's GPS coordinates as the issue location if it has them
		        try {
		            // EXIF is read from the original file, so the photo's own GPS tags can set the
		            // issue location.
		            ExifInterface exifInterface = new ExifInterface(path);
		            String latStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		            String latRefStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		            String lngStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		            String lngRefStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

		            if ((latStr != null) &&
		            		(latRefStr != null) &&
		            		(lngStr != null) &&
		            		(lngRefStr != null)) {
		            	//  Stored like '27/1,49/1,3671/100' where first number is degrees, second minutes, last seconds
		                Float lat;
		                // A "N" or "E" reference keeps the value positive; any other value, such
		                // as "S" or "W", makes it negative.
		                if(latRefStr.equals("N")) {
		                    lat = convertToDegree(latStr);
		                } else {
		                    lat = 0 - convertToDegree(latStr);
		                }
		                
		                Float lng;
		                if(lngRefStr.equals("E")){
		                    lng = convertToDegree(lngStr);
		                } else {
		                    lng = 0 - convertToDegree(lngStr);
		                }

						Location curLocation = new Location("Lookup");

		                // Out of range so don't set the location
		                if (!pointInFence(lng, lat)) {
		                	ad.GOLog("Photo selected but coordinates (" + lat + "," + lng + ") not in fence so ignore coordinates");

							new AlertDialog.Builder(this)
							.setMessage("The photo you selected was taken outside the limits of the agency so we are unable to set the issue location to that of the photo.")
							.setNeutralButton("OK", null)
							.show();
		                }
		                else {
		                	curLocation.setLongitude(lng);
		                	curLocation.setLatitude(lat);
		                	curLocation.setAccuracy(0.0f);
		                	curLocation.setTime(System.currentTimeMillis());

		                    ad.GOLog("New: onActivityResult: Gallery photo has coordinates " + curLocation);

							ad.setLocationOverridden(true);
							ad.setIssueLocation(curLocation);

		                	// The photo point is marked overridden so GPS cannot replace it, and a
		                	// reverse lookup then fills in its address.
		                	new AsyncReverseLookup(getBaseContext(), ad, NewIssue.this, curLocation);
		                }
		            }
		            else
		                ad.GOLog("New onActivityResult: Gallery photo does not have gps coordinates");
		        }
		        catch (Exception e) {
		            ad.GOLog("New: onActivityResult: Exception retrieving exif information:" + e);
		        }
	            
	        }		
	                
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;				// This will give us the width and height of the original bitmap
			int orgWidth = 0;

			try {
				// Only the header is read, giving the stored photo's size in opt without decoding
				// pixels.
				BitmapFactory.decodeFile(photoLocation.toString(), opt);
				orgWidth = opt.outWidth;
				
				ad.setPhotoOrgWidth(opt.outWidth);
				ad.setPhotoOrgHeight(opt.outHeight);
			}
			catch (Exception ignored) {
				
			}
			
	         
			if (orgWidth == 0) {		// Didn't save photo to specified filename then photoLocation, take whatever is in data	
				try {
		            ad.GOLog("New: onActivityResult: photoLocation not set, look at data");
		            
					// Some camera apps return only a small bitmap in the "data" extra; it is saved
					// as a JPEG into photoLocation and measured the same way.
					if (data.hasExtra("data")) {
			            ad.GOLog("New: onActivityResult: has data");

						Bitmap bm = data.getParcelableExtra("data");

		                FileOutputStream fo;
		                fo = new FileOutputStream(photoLocation.toString());
		                bm.compress(Bitmap.CompressFormat.JPEG, 10, fo);
		                fo.flush();
		                fo.close();
			            
			            BitmapFactory.decodeFile(photoLocation.toString(), opt);
			            ad.setPhotoOrgWidth(opt.outWidth);
						ad.setPhotoOrgHeight(opt.outHeight);
			            ad.GOLog("New: onActivityResult: data width=" + opt.outWidth + ", height=" + opt.outHeight);
		            
					}
				}
				catch (Exception e) {
		            ad.GOLog("New: onActivityResult: Exception getting data:" + e);
				}
			}

			// ECLAIR is API level 5; below it no orientation is read and 0 is stored.
			int sdkVersion = Build.VERSION.SDK_INT;
		
			if(sdkVersion >= Build.VERSION_CODES.ECLAIR) { 
				PhotoOrientation photoOrientation = new PhotoOrientation(ad, photoLocation.toString());
				ad.setPhotoExifOrientation(photoOrientation.getOrientation());
			}
			else {
				ad.setPhotoExifOrientation(0);
			 	ad.GOLog("NewIssue: onActivityResult: API is not sufficient to determine if needs to rotate");
			}

			// Size the photo to fit the photo button
			float scale = getResources().getDisplayMetrics().density;
			int buttonW;
			int buttonH;

			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				buttonW = (int) (105 * scale);
				buttonH = (int) (125 * scale);
			}
			else {
				buttonW = (int) (100 * scale);
				buttonH = (int) (120 * scale);
			}

			// Integer sample size from the button size. A 4000x3000 photo on a 200x240 px button
			// gives wFactor 20 and hFactor 12; 12 is stored and decoded as 8, giving 500x375.
			int wFactor = ad.getPhotoOrgWidth() / buttonW;
			int hFactor = ad.getPhotoOrgHeight() / buttonH;

			// Stored in `ad` so that onCreate can redraw the button later with the same sample
			// size.
			ad.setPhotoButtonSampleSize(Math.min(wFactor, hFactor));

			 BitmapFactory.Options opt1 = new BitmapFactory.Options();
			 opt1.inSampleSize = ad.getPhotoButtonSampleSize();

			ad.GOLog("NewIssue: onActivityResult: wFactor=" + wFactor
					+ ", hFactor=" + hFactor
					+ ",orgWidth=" + ad.getPhotoOrgWidth()
					+ ",orgHeight=" + ad.getPhotoOrgHeight()
					+ ",name=" + photoLocation.toString());

			Bitmap bm = BitmapFactory.decodeFile(photoLocation.toString(), opt1);

			if (bm == null) {
				ad.GOLog("NewIssue: onActivityResult: decodeFile = NULL");
			}
			else {
				bm = ad.rotateBitmap(bm, ad.getPhotoExifOrientation());

				if (bm == null) {
					ad.GOLog("NewIssue: onActivityResult: rotateBitmap = NULL, orientation=" + ad.getPhotoExifOrientation());
				}

				// set the size so that the image is not seen as rounded which drops pixels
				int newWidth = bm.getWidth();
				int newHeight = bm.getHeight();

				// Continuing the example, 500x375 is wider than tall, so bScale = 240/375 = 0.64
				// and the result is 320x240, which fills the height and crops the width.
				if (newWidth > buttonW || newHeight > buttonH) {
					//  Shouldn't be needed since decodeFile divides by power of 2 but sometimes doesn't work!
					float bScale;

					if (newWidth < newHeight)
						bScale = (float) buttonW / (float) newWidth;
					else
						bScale = (float) buttonH / (float) newHeight;

					// create a matrix for the manipulation
					Matrix matrix = new Matrix();
					// resize the bit map
					matrix.postScale(bScale, bScale);
					// create a resized bitmap
					bm.setDensity(Bitmap.DENSITY_NONE);
					bm = Bitmap.createBitmap(bm, 0, 0, newWidth, newHeight, matrix, true);
				}

				// align to top, bitmaps are always set left so no need to set
				BitmapDrawable d = new BitmapDrawable(null, bm);
				d.setGravity(Gravity.TOP);

				photoButton.setBackgroundDrawable(d);

				// hasPhoto is set only after a bitmap was decoded, so a failed decode leaves the
				// previous state.
				ad.setHasPhoto(true);


				// If not locked down GPS or fixed location, reflect it
				if (!ad.isLocationOverridden() && ad.getGpsLocation() != null) {
					ad.setIssueAddress(ad.getGpsAddress());
					ad.setIssueLocation(ad.getGpsLocation());

					// GPS Not locked down but if we have an accurate fix, lock it so don't
					//   get another reading that could mess up the photo location.
					//   If haven't got accurate fix then leave open to try again with GPS turned on still
					if (ad.getGpsLocation().getAccuracy() <= ad.getLockGPSAccuracy()) {
						ad.GOLog("New: onActivityResult: Back from Photo and Accuracy good (got: " + ad.getGpsLocation().getAccuracy() + ", needed: " + ad.getLockGPSAccuracy() + "), lock GPS.");

						// If GPS was already locked then they have retaken photo so need to turn gps back on so can get new reading
						if (ad.getGPSLocked() == 1) {
							ad.addLocationNotification(this);
							ad.requireLocationUpdate(true);
							ad.GOLog("New: onActivityResult: GPS was locked so enable GPS and wait for a good reading again.");
							ad.setGPSLocked(2);
						}
						else {  // Good the first time, then lock GPS
							ad.removeLocationNotification(this);
							ad.requireLocationUpdate(false);
							ad.GOLog("New: onActivityResult: Lock coordinates");
							ad.setGPSLocked(1);        // lock gps
						}
					}
					else {
						ad.GOLog("New: onActivityResult: Back from Photo and Accuracy not there yet, lock GPS when accuracy met. Need accuracy to be less than " + ad.getLockGPSAccuracy() + " but currently " + ad.getGpsLocation().getAccuracy());
						ad.setGPSLocked(2);
					}
				}
			}
		}
	}
	

	/**
	 * Builds a fixed path Pictures/GORequest/GORequestVID_.mp4 in public storage, creating the
	 * folder; it returns null if the folder cannot be made.
	 */
	private static File getOutputMediaFile(){
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "GORequest");

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}

		// Create a media file name
		return new File(mediaStorageDir.getPath() + File.separator +
				"GORequestVID_"+".mp4");
	}
	
	/**
	 * Converts an EXIF rational string "D/d,M/m,S/s" to decimal degrees. For "27/1,49/1,3671/100"
	 * it gives 27 + 49/60 + 36.71/3600, about 27.8269. A malformed string throws, and the caller's
	 * catch logs it.
	 */
	private Float convertToDegree(String stringDMS){
	    Float result = null;
	    String[] DMS = stringDMS.split(",", 3);

	    String[] stringD = DMS[0].split("/", 2);
	    Double D0 = new Double(stringD[0]);
	    Double D1 = new Double(stringD[1]);
	    Double FloatD = D0/D1;

	    String[] stringM = DMS[1].split("/", 2);
	    Double M0 = new Double(stringM[0]);
	    Double M1 = new Double(stringM[1]);
	    Double FloatM = M0/M1;

	    String[] stringS = DMS[2].split("/", 2);
	    Double S0 = new Double(stringS[0]);
	    Double S1 = new Double(stringS[1]);
	    Double FloatS = S0/S1;
	    
	    result = new Float(FloatD + (FloatM/60) + (FloatS/3600));

	    return result;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Rewrites every button label from the draft in `ad`; a trailing " *" marks something still
	 * required. It ends by refreshing the location text and camera.
	 */
	private void setFields() {
		if (ad.getDescription().length() == 0) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE  && !ad.isHasPhoto())
				comButton.setText("Add Comments *");
			else 
				comButton.setText("Add comments");
		}
		else
			comButton.setText(ad.getDescription());

		// With some contact data, the parts are joined with ", ". A name "Lee" and phone "555"
		// give "Name: Lee, Phone: 555". The star is added when a required part is empty, and a
		// required first name is checked against the last name value.
		if (ad.getLastName().length() == 0 && ad.getLastEmail().length() == 0 && ad.getLastPhone().length() == 0) {
			StringBuilder addInfo = new StringBuilder("Add contact information");

			if (ad.getAdditionalFieldRequired("FirstName") || ad.getAdditionalFieldRequired("LastName") || ad.getAdditionalFieldRequired("Email") || ad.getAdditionalFieldRequired("Phone"))
				addInfo.append(" *");

			contButton.setText(addInfo.toString());
		}
		else {
			String contactText = "";
			
			if (ad.getLastName().length() == 0)
				;
			else contactText += "Name: " + ad.getLastName();
			
			if (ad.getLastEmail().length() == 0)
				;
			else {
				if (contactText.length() == 0)
					;
				else contactText += ", ";
				contactText += "Email: " + ad.getLastEmail();
			}
			
			if (ad.getLastPhone().length() == 0)
				;
			else {
				if (contactText.length() == 0)
					;
				else contactText += ", ";
				contactText += "Phone: " + ad.getLastPhone();
			}
			
			if (((ad.getAdditionalFieldRequired("FirstName") || ad.getAdditionalFieldRequired("LastName")) && ad.getLastName().length() == 0) ||
					(ad.getAdditionalFieldRequired("Email") && ad.getLastEmail().length() == 0) ||
					(ad.getAdditionalFieldRequired("Phone") && ad.getLastPhone().length() == 0))
				contactText +=" *";
			
			contButton.setText(contactText);
		}

		if (ad.getTopic().length() == 0) {
			issueButton.setText("Select Issue");
			additionalButton.setVisibility(View.GONE);
		}
		else {
			issueButton.setText(ad.getTopic());

			// Topic has additional information
			// if has parms then make button enabled
			if (ad.topicHasParms()) {
				additionalButton.setVisibility(View.VISIBLE);
				additionalButton.setText(ad.getTopicAdditionalLabel(ad.getTopic()));
				// The extra-info button stays disabled while picklists are loading;
				// onAdditionalInfoReady enables it when they are done.
				additionalButton.setEnabled(!ad.isWaitingForPicklists());
			}
			else
				additionalButton.setVisibility(View.GONE);
		}
		
		if (ad.isHasPhoto()) {
			photoButton.setText("");
			
			if (commentLabel != null)
				commentLabel.setText("Comments");
			
		}
		else {
			if (commentLabel != null)
				commentLabel.setText("Comments *");
		}



		// The location button and the map show only for topics that use a location.
		if (ad.topicHasLocation()) {
			locationButton.setVisibility(View.VISIBLE);
			mapLayout.setVisibility(View.VISIBLE);
		}
		else {
			locationButton.setVisibility(View.GONE);
			mapLayout.setVisibility(View.GONE);
		}

		displayLocation();
	}

	/**
	 * Called when picklists finish loading; enables the button only if nothing is still pending.
	 */
	public void onAdditionalInfoReady() {
		if (!ad.isWaitingForPicklists())
			additionalButton.setEnabled(true);
	}
	
	
	/**
	 * Centres on the default location, a "lat,lng" string: "45.2,10.5" gives LatLng(45.2, 10.5).
	 * pointInFence is given (10.5, 45.2) in longitude-first order. A default outside the fence
	 * disables the fence in `ad`. It returns false, doing nothing, when the string does not split
	 * into exactly two parts.
	 */
	boolean moveToDefaultLocation() {
		boolean result = true;
    	String[] defaultParts = ad.getDefaultLocation().split(",");
		
		if (defaultParts.length == 2) {
	    	ad.GOLog("displayLocation: set map to default location");
			
			if (!pointInFence(Float.parseFloat(defaultParts[1]), Float.parseFloat(defaultParts[0]))) {
				ad.GOLog("NewIssue: moveToDefaultLocation: Default location not in geofence; turn fence off");
				ad.setDisableFence(true);
			}
			
			LatLng curPos = new LatLng(Float.parseFloat(defaultParts[0]), Float.parseFloat(defaultParts[1]));
			
			// Before the map is ready the target is kept in initialLatLng for onMapReady.
			if (supportMap != null)
				supportMap.moveCamera(CameraUpdateFactory.newLatLng(curPos));
			else
				initialLatLng = curPos;

			if (ad.getAdditionalFieldRequired("Location"))
				locationButton.setText("Location *");
			else
				locationButton.setText("Location");
		}
		else
			result = false;
		
		return result;
	}

    /**
     * Shows the issue address and a GPS status line and centres the camera on the issue location.
     * When GPS is off, a single site is configured, GPS drives the location and a default exists,
     * it shows the default instead; moveToDefaultLocation is called last, so it runs only when the
     * other conditions hold. It returns false only once address text has been written.
     */
    boolean displayLocation() {
		boolean result = true;
		String GPRes = "";
    	
    	LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    	if ((lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) && ad.getOnlySite().length() != 0 && !ad.isLocationOverridden()  && ad.getGPSLocked() == 0 && moveToDefaultLocation())
    		;
    	else {
    		// The status line explains the source: a manual override, a lock to the photo fix, no
    		// fix yet, a fix with accuracy 0 (blank), or the GPS accuracy in feet.
    		if (ad.isLocationOverridden())
    			GPRes = "Address manually set";
    		else if (ad.getGPSLocked() == 1)
    			GPRes = "Using location of photo";
    		else {
                if (ad.getGpsLocation() == null)
                    GPRes = "No reading from GPS yet";
                else if (ad.getGpsLocation().getAccuracy() == 0)
                    GPRes = "";
                else {
                    // Metres to feet: a 10 m accuracy gives 32.8, shown as "GPS accurate to 33
                    // feet".
                    double feetRes = ad.getGpsLocation().getAccuracy() * 3.2808339;
                    GPRes = String.format("GPS accurate to %.0f feet", feetRes);
                }
    		}
    						
    		// Rebuilds the options menu so the GPS item's visibility follows the override and lock
    		// state.
    		invalidateOptionsMenu();	// Enable or disable GPS menu button depending on manual location override
    		    		
    		if (ad.getIssueLocation() != null) {
                ad.GOLog("displayLocation: set map to " + ad.getIssueLocation().getLatitude() + "," + ad.getIssueLocation().getLongitude());

                if (supportMap != null)
                	supportMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(ad.getIssueLocation().getLatitude(), ad.getIssueLocation().getLongitude())));
    		}
    		
    		if (ad.getIssueAddress().length() == 0)
    			;
    		else {
                // The address is split on commas. "12 Main St, Springfield, ST" shows as "12 Main
                // St,Springfield" in portrait and as "12 Main St" in landscape, with the status on
                // a second line.
                String[] locationParts = ad.getIssueAddress().split(",");
    			String lstr;
    			int orientation = getResources().getConfiguration().orientation;
    			
    			// Landscape mode leaves more space so no need to newline whole address
    			if (locationParts.length > 1) {
    				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
    					lstr = String.format("%s\n%s", locationParts[0], GPRes);
    				}
    				else {
    					lstr = String.format("%s,%s\n%s", locationParts[0], locationParts[1].trim(), GPRes);
    				}
    			}
    			else
    				lstr = String.format("%s\n%s", locationParts[0], GPRes);
    			
    			locationButton.setText(lstr);
    			
    			result = false;
    		}    
    	}

		return result;    	
    }

		
    @Override
    public void onLocationChanged(Location loc) {
        if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
            ad.GOLog("New: onLocationChanged: Received new location and GPS not locked.");

			if (!pointInFence(loc.getLongitude(), loc.getLatitude())) {
				// Warn user that is outside of geofence, but only warn them one time that they are outside
				if (isCurrentActivity && !warnedOutsideFence) {
					warnedOutsideFence = true;

					ad.GOLog("NewIssue: onLocationChanged: Warn user that is outside of geofence");

					new AlertDialog.Builder(this)
							.setMessage("You are currently outside the agency limits.  You will need to move within the agency limits or change the issue location in order to submit the issue.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int whichButton) {
								}
							})
							.show();
				}
			} else {
				warnedOutsideFence = false;
			}

			ad.setIssueLocation(loc);

            displayLocation();
        }
        else
            ad.GOLog("New: onLocationChanged: location overridden (" + ad.isLocationOverridden() + ") or gps locked (" + ad.getGPSLocked() + ")");
    }


	@Override
    public void onAddressLookup(Location loc) {
    	// Not used in this context
    }

	//   Only updates the issue address when the location is neither overridden nor locked
	@Override
	public void onAddressChanged(Address adr) {
		if (ad.isLocationOverridden() || ad.getGPSLocked() == 1)
			;
		else {
			// A pending lock (2) becomes locked (1) once the issue location's accuracy meets the
			// threshold, and GPS updates stop.
			if (ad.getGPSLocked() == 2 &&				// photo pending, now gotten good reading
				ad.getIssueLocation() != null &&
				ad.getIssueLocation().getAccuracy() <= ad.getLockGPSAccuracy()) {
				ad.GOLog("New: onAddressChanged: GPS Lock was Pending and received sufficient accuracy. Set GPS Locked.");
				
				ad.removeLocationNotification(this);
		        ad.requireLocationUpdate(false);
		        ad.setGPSLocked(1);
			}
			else
				ad.GOLog("New: onAddressChanged: GPS was not locked (" + ad.getGPSLocked() + ")");
				
			// The GPS address replaces the issue address only in this unlocked branch;
			// displayLocation then refreshes the text in every case.
			ad.setIssueAddress(ad.getGpsAddress());
		}

		displayLocation();
	}

	@Override
	public void onSiteChanged(boolean cityChanged) {
		if (cityChanged && isCurrentActivity) {
			String msg = "City has changed and issue will now be sent to " + ad.getCityName();
			String addlMsg;
			
			if (ad.getDisclaimer().length() > 0)
				addlMsg = ad.getDisclaimer();
			else
				addlMsg = ad.getMessage();

			if (addlMsg.length() > 0)
				msg += "\n\n" + addlMsg;
			
			new AlertDialog.Builder(this)
			.setMessage(msg)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int whichButton)
				{
				}
			})
			.show();
		}
	}

	@Override
	public void onCityChanged(Address adr) {
	}


	@Override
	public void onSiteSelectError(String title, String msg, boolean fatal) {
		final boolean isFatal = fatal;
		
		if (isCurrentActivity) {
	    	new AlertDialog.Builder(this)
			.setTitle(title)
		    .setMessage(msg)
		    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int whichButton)
				{
					if (isFatal)
						finish();
				}
			})
		    .show();
		}
		else if (fatal)
			finish();
	}

	@Override
	public void onSiteSelectPickSite() {
	}

	@Override
	public void GOLog(String message) {
		ad.GOLog(message);
	}

	@Override
	public void updateLocation(Address result) {
		if (result != null) {
            String fullStreet = "";
            String locality = result.getLocality() == null ? "" : result.getLocality();

            if(result.getAddressLine(0) != null) {
                fullStreet = result.getAddressLine(0) + ", " + locality;
            }
			ad.setIssueAddress(fullStreet);

			displayLocation();
		}
	}	
}
