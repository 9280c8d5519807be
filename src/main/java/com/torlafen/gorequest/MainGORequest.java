/*
 * Runs the app's home screen: it checks Google Play Services and location permission, waits for a
 * location or a fixed site, and then builds a paged grid of icon buttons from the JSON array
 * returned by ad.getButtons(). Startup and site results arrive through the GOLocationListener
 * callbacks, which close the progress dialog and call adjustView. adjustView fills allPages, and
 * IconPagerAdapter hands those pages to the ViewPager. The EnsureGPS and NeverGPS timers run in
 * the background and supply a fallback location or end the app. Each icon's "action" field decides
 * which activity a tap opens.
 */
package com.torlafen.gorequest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from ad only between addLocationNotification in onCreate and
 * removeLocationNotification in onDestroy; most callbacks check isCurrentActivity before they
 * touch the screen.
 */
public class MainGORequest extends AppCompatActivity implements GOLocationListener {

	private static final int trackId = 1;
	/**
	 * Holds the object returned by getApplication(), set first in onCreate; every configuration
	 * value, location check and log call in this class goes through it.
	 */
	private GORequestApp ad;
	/**
	 * Non-null only while the startup dialog is showing; removeProgressDialog sets it back to
	 * null, and later message updates then do nothing.
	 */
	private ProgressDialog progressDialog = null;
	private FrameLayout mainV = null;
	/**
	 * Replaced each time adjustView builds a "track" button, so it always refers to the badge in
	 * the newest layout.
	 */
	private Badge badge = null;
	private ExistingIssues helper = null;
	/**
	 * Page layouts built by adjustView and read by IconPagerAdapter; adjustView clears and refills
	 * the list, then notifies the adapter.
	 */
	ArrayList<LinearLayout> allPages = new ArrayList<LinearLayout>();
	/**
	 * True between onResume and onPause; site callbacks use it to decide whether to show dialogs
	 * and rebuild the grid now or leave that to the next onResume.
	 */
	boolean isCurrentActivity = false;
    private NeverGPS neverGPS = null;
    private EnsureGPS ensureGPS = null;
    /**
     * Turned false only when the GPS provider is off and there is no fixed site; after that a
     * "new" button shows an alert instead of opening IssuePicker.
     */
    private boolean allowNewButton = true;
    private ImageLoader mImageLoader ;
    /**
     * Set on every pause and cleared when PickSite returns, so coming back from any other screen
     * asks for the site again, while coming back from the picker does not.
     */
    private boolean contactServerOnResume = false;

    /* View pager elements */
    private LinePageIndicator indicator;
    /**
     * Attached to the pager before any pages exist; getCount is 0 until the first adjustView fills
     * allPages.
     */
    private IconPagerAdapter theAdapter;
    private ViewPager theViewPager ;

    /* request codes and menu items */
    private static final int PICK_SITE = 1;
    private static final int START_NEW_ISSUE = 1;
    /**
     * A ViewIssue result code of 1 opens NewIssue in onActivityResult.
     */
    private static final int VIEW_ISSUE = 2;
    private static final int INFORMATION_ID = 2;
    private static final int SITE_ID = 3;
    /**
     * Must match the case in onRequestPermissionsResult, or the answer to the permission request
     * would be ignored.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must be called before setContentView; it enables the spinner that
        // setProgressBarIndeterminateVisibility turns on and off later.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(R.string.app_name);
		ad = (GORequestApp)getApplication();
		ad.GOLog("Main: onCreate");
		// One loader serves both the logo and every icon NetworkImageView built in adjustView.
		mImageLoader = NetworkRequestQueue.getInstance(ad).getImageLoader();
		ad.setMainRunning(true);
        helper = new ExistingIssues(this);
		// The layout must be set before the findViewById calls below, which otherwise return null.
		setContentView(R.layout.main);


        // The adapter reads allPages each time it is asked, so filling the list later and calling
        // notifyDataSetChanged is enough to show the pages.
        theAdapter = new IconPagerAdapter();
        theViewPager = (ViewPager) findViewById(R.id.horizontalTop);
        theViewPager.setAdapter(theAdapter);

        indicator = (LinePageIndicator)findViewById(R.id.pageIndicator);
        indicator.setStrokeWidth(10);
        indicator.setLineWidth(50);
        // The icon colour is read here and again in adjustView, because a site change can alter it
        // after onCreate.
        indicator.setSelectedColor(Color.parseColor(ad.getIconColor()));
        indicator.setUnselectedColor(Color.BLACK);
        indicator.setViewPager(theViewPager);

		//check if google play services are available
		if (!isGooglePlayServicesAvailable(this)) {
			// finish() does not return from onCreate, so the rest of the setup still runs before
			// the activity closes.
			finish();
		}
        // Registers this activity for the location and site callbacks; onDestroy removes the
        // registration.
        ad.addLocationNotification(this);
		// With an empty base URL the progress dialog blocks the screen until onSiteSelectError,
		// onSiteSelectPickSite or onSiteChanged removes it.
		if(ad.getBaseURL().length() == 0) {
			displayProgressDialog();
		}
        // May open a rationale dialog or the system permission prompt; either answer comes back
        // later through onRequestPermissionsResult, not here.
        // It comes after the progress dialog, so its own dialogs show above that one.
        checkLocationPermission(); // perform the check for location permissions
		/*  Check if location is not available and there is no fixed site.
		 *  Start threads to do a sleep timer and send out error if no GPS is ever found.
		 */
		if(ad.getGpsLocation() == null && ad.getOnlySite().length() == 0) {
			// Both timers start only when there is no location yet and no fixed site. The thread
			// pool executor lets the 15 s and 120 s sleeps run at the same time instead of one
			// after the other.
			ensureGPS = new EnsureGPS();
			ensureGPS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			neverGPS = new NeverGPS();
			neverGPS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// With a fixed site the site lookup starts at once, unless getDidSite shows it already
		// ran.
		if(ad.getOnlySite().length() > 0 && !ad.getDidSite()) {
			ad.getSiteForLocation();
		}
	}

    /**
     * If permission is already granted, this goes straight to checkLocationServices. Otherwise it
     * either shows an explanation first or asks the system directly, and the result arrives
     * asynchronously.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String msg;
                // The wording depends on whether a fixed site exists; only without one is location
                // required and a refusal fatal.
                if(ad.getOnlySite().length()>0) {
                    msg = "Allowing this application to get your location will help pinpoint the issue.  Can we access your location?";
                } else {
                    msg = "This application requires access to your location to configure the app for your city/town/county.  Can we access your location?  Selecting No will exit the app.";
                }
                new AlertDialog.Builder(this).setTitle("Location Permission")
                        .setMessage(msg)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                requestLocationPermission();
                            }
                        })
                        .setNeutralButton("No",new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dlg,int which) {
                                // With a fixed site, "No" just closes the dialog and the app keeps
                                // running without location.
                                if(ad.getOnlySite().length() == 0) {
                                    finish();
                                }
                            }
                        }).show();

            } else {
                // No explanation needed, we can request the permission.
                requestLocationPermission();
            }
        } else {
            checkLocationServices();
        }
    }

    /**
     * The answer is delivered to onRequestPermissionsResult under
     * MY_PERMISSIONS_REQUEST_FINE_LOCATION.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_FINE_LOCATION);
    }
    /**
     * Checks only the GPS provider. If it is off (or there is no LocationManager), an app with a
     * fixed site carries on unchanged; any other app blocks the "new" button and shows a dialog
     * that cannot be cancelled and closes the activity.
     */
    private void checkLocationServices() {
        //check if gps is available and request updates
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if(lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ad.GOLog("Main: onCreate: GPS Not enabled");
            if(ad.getOnlySite().length() == 0) {
                allowNewButton = false;
                new AlertDialog.Builder(this).setTitle("Unable to Run Application")
                        .setMessage("This product requires the use of the GPS.  You must enable the GPS.")
                        .setCancelable(false)
                        .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                finish();
                            }
                        }).show();
            }
        } else {
            // Only reached when the GPS provider is enabled, so ad is asked for a location only
            // once a fix is possible.
            ad.checkForLocation();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Runs after the user answers the system prompt. A grant goes on to checkLocationServices,
        // the same path as an app that already had permission.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Do the
                    // location-related task you need to do.
                    checkLocationServices();

                } else {

                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    if(this.ad.getOnlySite().length() == 0) {
                        // A denial is fatal only without a fixed site; with one, the app continues
                        // and nothing is shown.
                        new AlertDialog.Builder(this).setTitle("Location Permission Required")
                                .setCancelable(false)
                                .setMessage("This application requires access to your location to configure the app for your city/town/county.  Since you have denied access to your location, this application will end.")
                                .setNeutralButton("Close", new DialogInterface.OnClickListener () {
                                    public void onClick(DialogInterface dlg, int which) {
                                        finish();
                                    }
                                }).show();
                    }
                }
                return;
            }

            // other 'case' lines to check for other
            // permissions this app might request
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For an error the user can resolve, it shows
     * Google's error dialog before returning false; the callers finish the activity in every false
     * case.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
		if(status != ConnectionResult.SUCCESS) {
			if(googleApiAvailability.isUserResolvableError(status)) {
				googleApiAvailability.getErrorDialog(activity, status, 2404).show();
			}
			return false;
		}
		return true;
	}
	/**
	 * The second line of the message depends on a fixed site: without one the app waits for GPS,
	 * with one it fetches site data at once.
	 */
	private void displayProgressDialog() {
		String msg;
		if(ad.getOnlySite().length() > 0) {
			msg = "Retrieving site information";
		} else {
			msg = "Waiting for GPS";
		}
		// Indeterminate, so it shows a spinner with no progress value; messageProgressDialog later
		// replaces the text under the same first line.
		progressDialog = ProgressDialog.show(this,"","Initializing application...\n"+msg,true);

	}

	private void removeProgressDialog() {
		if(progressDialog != null) {
			// Any exception from dismiss is swallowed; the field is still cleared afterwards, so
			// later calls do nothing.
			try {
			progressDialog.dismiss();
			} catch(Exception e) {
				
			}
			progressDialog = null;
		}
	}
	
	private void messageProgressDialog(String msg) {
		// With a fixed site the text stays at "Retrieving site information", so the location step
		// messages are skipped.
		if(progressDialog != null && ad.getOnlySite().length() == 0) {
			progressDialog.setMessage("Initializing application...\n"+msg);
		}
	}
	@Override
	public void onDestroy() {
		ad.GOLog("Main: onDestroy");
		// Unregisters first, so no callback reaches this activity while it is being torn down.
		ad.removeLocationNotification(this);
		if(ensureGPS != null) {
			// cancel(true) interrupts the sleep, and a cancelled AsyncTask does not run
			// onPostExecute, so no GPS alert or fallback location comes after destroy.
			ensureGPS.cancel(true);
			ensureGPS = null;
		}
		if(neverGPS != null) {
			neverGPS.cancel(true);
			neverGPS = null;
		}
		ad.done();
		super.onDestroy();
	}

	/*
	 *  Location updates are limited with ad.requireLocationUpdate(boolean):
	 *   onPause: ad.requireLocationUpdate(false)
	 *   onResume: ad.requireLocationUpdate(true)
	 */
	
    @Override
    public void onPause() {
    	// Sets contactServerOnResume so the next resume asks for the site again, unless
    	// onActivityResult for PickSite clears it first.
    	super.onPause();
    	ad.GOLog("Main: onPause");
        contactServerOnResume = true;
    	isCurrentActivity = false;
    	// Location updates are needed only while this screen is visible; onResume turns them back
    	// on.
    	ad.requireLocationUpdate(false);
    }
    @Override
    public void onResume() {
    	super.onResume();
    	long curClock;
    	ad.GOLog("Main: onResume");
    	isCurrentActivity = true;
		//check if google play services are available
		if (!isGooglePlayServicesAvailable(this)) {
			// As in onCreate, finish() does not stop the rest of onResume from running.
			finish();
		}
    	ad.requireLocationUpdate(true);
    	// Asks for the site again only after a pause and only once a city name is known;
    	// onActivityResult runs before onResume, so a PickSite return has already cleared the
    	// flag.
    	if(contactServerOnResume && !ad.getCityName().isEmpty()) {
			ad.getSiteForLocation();
		}
    	// The spinner turns off in onSiteChanged or onSiteSelectPickSite.
    	if(!ad.getDidSite()) {  // didSite will be false if we have not been to a site yet
            setProgressBarIndeterminateVisibility(true);
	    	/*
	    	 * Use the location last stored by the system if it is recent enough, since there
	    	 * can be a long delay before the OS gives us a location fix.
	        */
	   		curClock = System.currentTimeMillis();
	   		// Every failure in this block, including a SecurityException when permission is
	   		// missing, is swallowed, and the app then waits for a normal location update.
	   		try {
		   		Location ploc = null;
		   		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		   		if(lm != null) {
		            try {            
		            	 // The passive provider returns the newest fix any app has received,
		            	 // without starting a new request.
		            	 ploc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		            } catch (SecurityException e) {
		            	ploc = null;
		            }
		   		}
		   		if(ploc != null) {
		   			// Location.getTime is wall-clock UTC milliseconds, so it is compared with
		   			// System.currentTimeMillis rather than the uptime clock. For example, a fix
		   			// taken 100000 ms ago gives 100 s.
		   			long diffInSecs =  TimeUnit.MILLISECONDS.toSeconds(curClock - ploc.getTime());
		   			// Only fixes under 180 s old are used: 100 s is passed on, while 200 s is
		   			// ignored and the app waits for a fresh update.
		   			if(diffInSecs < 180L) {
		   				ad.GOLog("Main: onResume: calling onLocationChanged: PASSIVE_PROVIDER: "+ploc.toString()+" at: "+diffInSecs+" seconds ago");
		   				// Passes the cached fix to ad as if it were a new update, so the site
		   				// lookup can start without waiting for GPS.
		   				ad.onLocationChanged(ploc);
		   			} 
		   		}
        	} catch(Exception e) {
				
			}
    	}
   		// The grid is rebuilt on every resume, so changes made by ad while this screen was hidden
   		// appear.
   		adjustView();
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_gorequest, menu);
		// The site picker entry is shown only when ad reports several sites; adjustView calls
		// invalidateOptionsMenu, so this runs again after each site change.
		MenuItem item = menu.findItem(R.id.SITE_ID);
		if(ad.hasMultipleSites()) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    Intent in;
	    // Handle item selection
	    boolean returnVal = true;
	    switch (item.getItemId()) {
	        case R.id.INFORMATION_ID:
	            in = new Intent(this, Information.class);
	            startActivity(in);
	            break;
	        case R.id.SITE_ID:
	            in = new Intent(this, PickSite.class);
	            // Started for a result so onActivityResult can clear contactServerOnResume when
	            // the picker returns.
	            startActivityForResult(in, PICK_SITE);
	            break;
	            default:
	                returnVal = super.onOptionsItemSelected(item);
	    }
	    return returnVal;
	}
	
	public void onClick(View v) {
	
	}

	/* Do the work of adjusting the display when we have new topics
	 * 
	 */
	private void adjustView() {
		//Switch the logo and the buttons
		this.invalidateOptionsMenu();
		// The toolbar is set up again on every rebuild, after the options menu was invalidated
		// just above.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        // Emptied first so the old pages are not kept; the list is refilled below and the adapter
        // is notified at the end.
        allPages.clear();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenHeight = displaymetrics.heightPixels;
		int screenWidth = displaymetrics.widthPixels;
		int iconsPerRow;
		int rowsPerPage;
		int rowHeight = 0;

		/*
		 *  Compute the text height for the label that goes underneath the icon.
		 */
		TextView tv = new TextView(this);
		// A throwaway TextView with the same padding, two lines and bold style as the real button
		// labels below, measured only to learn the label height.
		tv.setPadding(10, 1, 10, 1);
		tv.setText("1\n2");  // 2 lines of text so make sure it is high enough 
		tv.setLines(2);   // 2 lines of text
		tv.setTypeface(null, Typeface.BOLD);

		// UNSPECIFIED specs let the view report its natural size, not a size forced by a parent.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
		tv.measure(widthMeasureSpec, heightMeasureSpec);
		// rowHeight below is label height plus icon size plus 25 px; for example, a 60 px label
		// and a 150 px icon give 235 px per row.
		int textHeight = tv.getMeasuredHeight();	

		/*
		 * compute the row height.  This is the computed text height + the preferred
		 * icon size + a 25 pixel margin
		 */
		rowHeight = textHeight + ad.getIconSize() + 25;

		// Index 0 is the platform action bar size and index 1 the AppCompat one; getDimension
		// returns the -1 default for an attribute that does not resolve.
		int[] textSizeAttr = new int[] { android.R.attr.actionBarSize, R.attr.actionBarSize };

		TypedValue value = new TypedValue();
		final TypedArray attributes = obtainStyledAttributes(value.data, textSizeAttr);
		// Only this platform value is used in the row count; if it is -1, the space left for rows
		// grows by one pixel.
		float heightHolo = attributes.getDimension(0, -1);
		float heightHoloCompat = attributes.getDimension(1, -1);
		attributes.recycle();

		/* how many icons can we get on a line?  Bases this on the base icon size
		 * of 190 pixels wide
		 */
		iconsPerRow = screenWidth / 190;
		// Each icon is allowed 190 px of width, capped at three per row: 1080 px gives 5, capped
		// to 3, and 480 px gives 2.
		if(iconsPerRow > 3)
			iconsPerRow = 3;

		/*  calculate the number of rows we have to work with.
		 *  This is the screen height adjusted by 40 pixels,  the logo height,
		 *  and the top bar height
		 */

		rowsPerPage = (screenHeight - 40 - (int)heightHolo - ad.getLogoHeight())/rowHeight + 1;

		// rowsPerPage above is worked out in integer arithmetic. For example, height 1920, bar
		// 168, logo 200 and row 235 give 1512/235 = 6, plus 1 = 7. The extra row makes up for the
		// logo, which takes space only on the first page.
		ad.GOLog("adjustView: screenHeight="+screenHeight+", screenWidth="+screenWidth+", density="+displaymetrics.density+
				", textHeight="+textHeight+", logoHeight="+ad.getLogoHeight()+", rowHeight="+rowHeight+", iconSize="+ad.getIconSize()+
				",iconsPerRow="+iconsPerRow+", rowsPerPage="+rowsPerPage);
		// The same ViewPager as theViewPager; the background is set on the pager so it shows
		// behind every page.
		ViewPager horizontalTop = (ViewPager) this.findViewById(R.id.horizontalTop);

		/*  
		 * Use the background image if there is one, otherwise the background color.
		 */
		if(ad.getBackgroundImage().length() != 0) {
			// Volley can call onResponse first with isImmediate true, and that response may carry
			// no bitmap yet; it calls again when the image arrives, so the background is set each
			// time.
			ad.getImageLoader().get(ad.getBackgroundImage(), new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					Bitmap bMap = response.getBitmap();

					BitmapDrawable bMapDrawable = new BitmapDrawable(getResources(), bMap);
					bMapDrawable.setAlpha(ad.getBackgroundAlpha());
					// setBackground exists only from Jelly Bean; older versions use the deprecated
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						horizontalTop.setBackground(bMapDrawable);
					} else {
						horizontalTop.setBackgroundDrawable(bMapDrawable);
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		} else {
			horizontalTop.setBackgroundColor(Color.parseColor(ad.getBackgroundColor()));
		}

		/* 
		 * Change the color of the top bar.
		 */
		View titleBar = (View) getWindow().findViewById(android.R.id.title).getParent();
		// Colours the parent view of the window's title text, so the bar above the grid matches
		// the icon colour.
		titleBar.setBackgroundColor(Color.parseColor(ad.getIconColor()));


		// Each element is read for its "icon", "text" and "action" strings; with no array, no grid
		// or logo is built and allPages stays empty.
		JSONArray buttons = ad.getButtons();
		if(buttons != null) {
			// Starts at 1 because the logo fills the first row slot of the first page; later pages
			// start at 0.
			int onRow = 1;
			LinearLayout curLayout = new LinearLayout(this); 
			curLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
			curLayout.setOrientation(LinearLayout.VERTICAL);
			curLayout.setGravity(Gravity.CENTER_HORIZONTAL);
           // Becomes true only when a second page starts; the page indicator is shown only in that
           // case.
           boolean needScrollBar = false;

			//First load the logo image
			NetworkImageView theImage = new NetworkImageView(this);
			// Any failure while laying out the logo is swallowed; the grid below is still built
			// without it.
			try {
				// With a tagline, a 300 px frame holds the logo at the top and the text at the
				// bottom. Without one, the logo alone is scaled to fit the screen width.
				if(ad.getTagline().length() != 0) {
					FrameLayout flay = new FrameLayout(this);
					// A fixed 300 px height that does not depend on logoHeight.
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,300);
					flay.setLayoutParams(lp);
					
					FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT); 
					lp2.setMargins(0, 0, 0, 20);
					lp2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					theImage.setLayoutParams(lp2);
					theImage.setImageUrl(ad.getLogoFilename(),mImageLoader);
					theImage.setBackgroundColor(Color.parseColor(ad.getLogoBackgroundColorWithAlpha()));
					flay.addView(theImage);
					
					TextView ft = new TextView(this);
					ft.setText(ad.getTagline());
					ft.setTextColor(Color.parseColor(ad.getIconLabelTextColor())); 
					FrameLayout.LayoutParams lpt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT); 
					lpt.gravity = Gravity.BOTTOM;
					lpt.setMargins(0, 0, 0, 20);
					ft.setLayoutParams(lpt);
					ft.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
					flay.addView(ft);
					curLayout.addView(flay);
				} else {
					theImage.setImageUrl(ad.getLogoFilename(),mImageLoader);

                    /*
                     * User may have entered a logo with either a very wide or a very narrow
                     * dimension.  If the logo is wider than the screen then scale the
                     * logo height and width down to make it fit.
                     */
					int orgWidth = 160;
					// The logo is sized as if it were 160 by 80 pixels, a 2:1 shape, scaled to the
					// configured height.
					int orgHeight = 80;
					int newWidth;
					int logoHeight = ad.getLogoHeight();
					// For example, logoHeight 200 gives yScale 2.5 and newWidth 400.
					float yScale = (float)logoHeight / (float)orgHeight;
					newWidth=(int)(orgWidth * yScale);
					int newHeight = logoHeight;
					// On a 360 px screen, 400 is more than 350, so xScale is 350/400 = 0.875; the
					// height becomes 175 and the width 350, which keeps the 2:1 shape inside a 5
					// px margin on each side.
					if(newWidth > (screenWidth-10)) {
						float xScale = (float)(screenWidth - 10) /((float)newWidth);
						newHeight = (int)(newHeight * xScale);
						newWidth = screenWidth-10;
                        ad.GOLog("adjustView: new logo width wider than screen. newWidth=" + newWidth + ", screenWidth=" + screenWidth + ", xScale=" + xScale + ", newHeight=" + newHeight + ", newWidth=" + newWidth);
					}
                    ad.GOLog("adjustView: orgWidth="+orgWidth+", orgHeight="+orgHeight+", logoHeight="+newHeight+", newWidth="+newWidth);
					// CENTER_INSIDE with adjustViewBounds keeps the real image's proportions
					// inside the computed box.
					theImage.setBackgroundColor(Color.parseColor(ad.getLogoBackgroundColorWithAlpha()));
					theImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(newWidth,newHeight); 
					theImage.setLayoutParams(lp2);
					theImage.setAdjustViewBounds(true);
					curLayout.addView(theImage);
				}
			} catch(Exception e) {
			}

			// three quick taps on the logo open the access key dialog
			theImage.setOnTouchListener(new NetworkImageView.OnTouchListener() {
				// The counter, time and dialog are fields of the anonymous listener, so they
				// persist between touches on this logo and start again with each new logo from
				// adjustView.
				int numTaps = 0;
				EditText keyField;
				Dialog dl;
				long lastTime = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						long eTime = event.getEventTime();
						// More than 1000 ms since the previous press resets the count, so only
						// three presses each within a second of the last one reach 3.
						if((eTime - lastTime) > 1000) {
							numTaps = 0;
						}
						numTaps++;
						lastTime = eTime;
						ad.GOLog("Main: Taps = "+numTaps);
						// Fires only when the count is exactly 3; further quick taps go to 4 and
						// beyond and open nothing until a pause resets the count.
						if(numTaps == 3) {
							try {
								dl = new Dialog(MainGORequest.this);
								dl.setTitle("Enter Key");
								dl.setContentView(R.layout.key_dialog);
								keyField = (EditText)dl.findViewById(R.id.keyfield);
								keyField.setText(ad.getAccessKey());
								Button ok = (Button)dl.findViewById(R.id.okButton);
								ok.setOnClickListener(new Button.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The new key is stored before the site is requested
										// again, so the new request uses the entered value.
										String key = keyField.getText().toString();
										ad.GOLog("Main: New key entered");
										ad.setAccessKey(key);
										dl.dismiss();
										ad.getSiteForLocation();
									}
								});
								dl.show();
							} catch(Exception e) {
								ad.GOLog("Main: setOnTouchListener: Exception "+e.toString());
							}
						}
					}
					// Returning false leaves the touch to the view's other handlers.
					return false;
				}
			});

			int onColumn = 0;
			LinearLayout curRow = new LinearLayout(this);
			// Every row is as wide as the screen; the cells below share that width by weight.
			curRow.setLayoutParams(new ViewGroup.LayoutParams(screenWidth,ViewGroup.LayoutParams.WRAP_CONTENT));
			curRow.setOrientation(LinearLayout.HORIZONTAL);
			for(int i =0; i < buttons.length(); i++) {
				LinearLayout iconLabelPair = new LinearLayout(this);
				// Weight 1 on every cell splits a row evenly among up to iconsPerRow cells.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
				lp.gravity=Gravity.CENTER_HORIZONTAL;
				iconLabelPair.setLayoutParams(lp);
				iconLabelPair.setOrientation(LinearLayout.VERTICAL);
				iconLabelPair.setPadding(10, 10, 10, 5);
				iconLabelPair.setGravity(Gravity.CENTER_HORIZONTAL);

				RelativeLayout icon = new RelativeLayout(this);
				// The icon box is a fixed square of the configured icon size.
				LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(ad.getIconSize(),ad.getIconSize(), 1.0f);
				ilp.gravity=Gravity.CENTER_HORIZONTAL;
				icon.setLayoutParams(ilp);
				icon.setBackgroundResource(R.drawable.rounded_corner);
				// The shared rounded_corner shape is recoloured through its GradientDrawable to
				// the site's icon colour.
				GradientDrawable bgShape = (GradientDrawable)icon.getBackground();
				bgShape.setColor(Color.parseColor(ad.getIconColor()));
				
				NetworkImageView theIcon = new NetworkImageView(this);
				theIcon.setLayoutParams(new ViewGroup.LayoutParams(ad.getIconSize(),ad.getIconSize()));
				try {
					// If any key is missing, the exception is swallowed after some views have been
					// added, but the cell is still placed in the row below, so the grid positions
					// stay in step.
					JSONObject cur = buttons.getJSONObject(i);
					String iconName = cur.getString("icon");
					theIcon.setImageUrl(iconName, mImageLoader);
					icon.setClickable(true);
					// Only the index is kept; the click reads the button's JSON again from ad at
					// that moment.
					icon.setOnClickListener(new iconOnClickListener(i));
					// Dims the icon to half opacity while pressed and restores it on release or
					// cancel. A zero-length animation with fillAfter holds the state, and
					// returning false lets the click listener still fire.
					icon.setOnTouchListener(new RelativeLayout.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							RelativeLayout lview;
							AlphaAnimation alpha;
							switch(event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									lview = (RelativeLayout)v;
									alpha = new AlphaAnimation(0.5F,0.5F);
									alpha.setDuration(0); 
									alpha.setFillAfter(true); 
									lview.startAnimation(alpha);
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
									lview = (RelativeLayout)v;
									alpha = new AlphaAnimation(1F, 1F);
									alpha.setDuration(0); 
									alpha.setFillAfter(true); 
									lview.startAnimation(alpha);
									break;
							}
							return false;
						}
					});
					icon.addView(theIcon);
					iconLabelPair.addView(icon);
	
					TextView buttonLabel = new TextView(this);
					buttonLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
					buttonLabel.setPadding(10, 1, 10, 1);
					buttonLabel.setGravity(Gravity.CENTER);
					buttonLabel.setText(cur.getString("text"));
					buttonLabel.setLines(2);
					buttonLabel.setTextColor(Color.parseColor(ad.getIconLabelTextColor())); 
					buttonLabel.setTypeface(null, Typeface.BOLD);
					buttonLabel.setBackgroundResource(R.drawable.textrounded_corner);
					GradientDrawable bbgShape = (GradientDrawable)buttonLabel.getBackground();
					bbgShape.setColor(Color.parseColor(ad.getIconLabelBackgroundColorWithAlpha()));
	
					iconLabelPair.addView(buttonLabel);
					// Only a "track" button gets a badge showing how many tracked issues have a
					// changed status.
					if(cur.getString("action").equals("track")) {
						//This will be our version of "tracker"
						int badgeSize = (ad.getIconSize()/6) + 1;
						// The badge is about one sixth of the icon, set in from the top right.
						// Icon 150 gives badgeSize 26, x 150 - 52 = 98 and y 26.
						int badgeX = ad.getIconSize() - (badgeSize * 2);
						badge = new Badge(this, badgeSize);
						badge.setPosition(badgeX, badgeSize);
						icon.addView(badge);
						// The count is read from ExistingIssues on each rebuild, so resuming the
						// screen updates it.
						int numStatusChanged = helper.statusChangedCount();
						badge.setCount(numStatusChanged);
					}
				} catch (JSONException e) {
				} catch(Exception e) {

				}
				curRow.addView(iconLabelPair);

				// When a row holds iconsPerRow cells, it is added to the page and a new empty row
				// starts.
				onColumn++;
				if(onColumn == iconsPerRow) {
					curLayout.addView(curRow);
					curRow = new LinearLayout(this);
					curRow.setLayoutParams(new ViewGroup.LayoutParams(screenWidth,ViewGroup.LayoutParams.WRAP_CONTENT));
					curRow.setOrientation(LinearLayout.HORIZONTAL);
					onColumn = 0;
					onRow++;
					// With rowsPerPage 7, the first page holds 6 icon rows under the logo, because
					// onRow started at 1, and later pages hold 7.
					if(onRow == rowsPerPage) {
						//page is full, start a new one
						allPages.add(curLayout);
						
						curLayout = new LinearLayout(this);
						curLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
						curLayout.setOrientation(LinearLayout.VERTICAL);
                        needScrollBar = true;
						// Later pages have no logo, so their count starts at 0 and they hold a
						// full rowsPerPage rows.
						onRow = 0;
					}
				}
			}
			// A partly filled last row is still added, so no button is lost when the count does
			// not divide evenly.
			if(onColumn > 0) {
				curLayout.addView(curRow);
				onRow++;
			}
			// Skips an empty page after a full one. The first page is always added, because onRow
			// starts at 1, even with no buttons, so the logo still shows.
			if(onRow > 0)
				allPages.add(curLayout);
            // With getItemPosition returning POSITION_NONE, this makes the pager drop every old
            // page and show the rebuilt layouts.
            theAdapter.notifyDataSetChanged();
            indicator.setSelectedColor(Color.parseColor(ad.getIconColor()));
            // The indicator stays hidden unless a second page was started.
            indicator.setVisibility(needScrollBar?View.VISIBLE:View.GONE);

		}
		else
			theAdapter.notifyDataSetChanged();   // the pages were emptied above
	}
	/**
	 * Runs the action of the button at buttonIndex, reading the button list again when tapped
	 * rather than when the listener was built.
	 */
	private class iconOnClickListener implements View.OnClickListener {
		int buttonIndex;
		public iconOnClickListener(int buttonIndex) {
			this.buttonIndex = buttonIndex;
		}
		@Override
		public void onClick(View v) {
			Intent in;
			JSONArray buttons = ad.getButtons();
			try {
				JSONObject cur = buttons.getJSONObject(buttonIndex);
				String action = cur.getString("action");
		        String title = cur.getString("text");
		        // "new" opens IssuePicker, "track" opens TrackIssues, and any other value is
		        // treated as a URL to show in ViewIssue.
		        if(action.equals("new")) {
		        	// Blocked only when checkLocationServices found GPS off with no fixed site;
		        	// the Close button just closes the alert.
		        	if(allowNewButton == false) {
		        		new AlertDialog.Builder(MainGORequest.this).setTitle("Unable to Create a Request")
		        		.setMessage("You must enable the GPS to create a request.")
		        		.setCancelable(false)
		        		.setNeutralButton("Close", new DialogInterface.OnClickListener () {
		        			public void onClick(DialogInterface dlg, int which) {
                            }
		        		}).show();
		        		return;
		        	} else if(ad.getAllTopics() == null) {
                        // Until ad has topics, a tap on "new" only writes a log line and does
                        // nothing visible.
                        ad.GOLog("MainGORequest: onClick: new: no topics yet");
		        		return;
		        	}
		        	// Clears any earlier topic choice before the picker opens.
		        	ad.setTopic("");
                    in = new Intent(MainGORequest.this, IssuePicker.class);
                    startActivity(in);
		        } else if(action.equals("track")) {
		        	in = new Intent(MainGORequest.this, TrackIssues.class);
                    startActivity(in);
		        } else {
		        	//static URL given as action so just launch the static URL.
		        	in = new Intent(MainGORequest.this, ViewIssue.class);
                    // The action string itself is the URL, and the button text becomes the
                    // screen's topic.
                    in.putExtra("URL", action);
                    in.putExtra("topic", title);
                    // Started for a result so onActivityResult can open NewIssue when ViewIssue
                    // returns 1.
                    MainGORequest.this.startActivityForResult(in,VIEW_ISSUE);
                    return;
		        }

			} catch (JSONException e) {
			} catch(Exception e) {
				
			}
		}
		
	}

	/**
	 * Started in onCreate only when there is neither a location nor a fixed site. After two
	 * minutes, a still missing location is reported to the server and a fatal, non-cancelable
	 * alert closes the activity.
	 */
	private class NeverGPS extends AsyncTask<Void,Void,Void> {
		/* 
		 * Waits for what we think is a reasonable delay for the GPS to lock and then
		 * checks to see if we ever received a location.  If no positioning then it
		 * throws up an alert saying the GPS is required. 
		 */
		
	    /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    protected Void doInBackground(Void... params) {
	        // Runs on a pool thread, so the sleep does not block the UI; onDestroy's cancel
	        // interrupts it.
	        SystemClock.sleep(120000);  //wait 2 minutes for a GPS position
	        return null;
	    }
	    
	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    protected void onPostExecute(Void result) {
			// Runs on the UI thread after the sleep; any location that arrived in the meantime,
			// from GPS or EnsureGPS, stops the alert.
			if(ad.getGpsLocation() == null) {
				ad.sendCrashToServer("NeverGPS: never received GPS location","");
				new AlertDialog.Builder(MainGORequest.this).setTitle("Unable to Run Application")
				.setMessage("This product requires the use of the GPS and we never received a GPS position.")
				.setCancelable(false)
				.setNeutralButton("Close", new DialogInterface.OnClickListener () {
					public void onClick(DialogInterface dlg, int which) {
						finish();
					}
				}).show();
			}
	    }
	    
	    protected void onProgressUpdate(Void... values) {
	    }
	}
	/**
	 * After 15 seconds, if there is still no location, tries the last known fix from the passive,
	 * GPS and network providers in that order, and passes the first non-null one to ad.
	 */
	private class EnsureGPS extends AsyncTask<Void,Void,Void> {
	/* Keeps someone from opening the app and hitting the New button before we get
	 * a position.  We launch an async job when the app starts that goes to sleep,
	 * then grab any Location stored by the OS and pass it on as a location update.
	 */
	    /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    protected Void doInBackground(Void... params) {
	        // A short wait gives a real GPS fix the chance to arrive first, so cached fixes are
	        // used only as a fallback.
	        SystemClock.sleep(15000);  //sleep 15 seconds then we'll use whatever the OS has cached
	        return null;
	    }
	    
	    /** The system calls this to perform work in the UI thread and delivers
	      * the result from doInBackground() */
	    protected void onPostExecute(Void result) {
	    	Location loc;
	    	// Skips everything if a location already arrived during the sleep.
	    	if(ad.getGpsLocation() == null) {  //check if we have a location or not
	            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	            if(lm != null) {
		            try {
		            	 // Each provider is tried in its own try block, so a SecurityException or
		            	 // other failure on one still lets the next be tried.
		            	 loc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		            	 if(loc != null) {
		            		ad.GOLog("EnsureGPS: calling onLocationChanged with Passive provider");  //fire a fake update
		            		ad.onLocationChanged(loc);
		            		return;
		            	 }
		            } catch (SecurityException e) {
		            	loc = null;
		            } catch(Exception e) { }
		            try {
		            	// Reached only when the passive provider returned null or threw.
		            	loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		            	if(loc != null) {
		            		ad.GOLog("EnsureGPS: calling onLocationChanged with GPS provider");  //fire a fake update
		            		ad.onLocationChanged(loc);
		            		return;
		            	}
		            } catch(SecurityException e) {
		            	loc = null;
		   		  	} catch(Exception e) { }

		            try {
		              // The last fallback; if it also gives nothing, the app waits for NeverGPS or
		              // a real update.
		              loc= lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		              if(loc != null) {
		            	  ad.GOLog("EnsureGPS: calling onLocationChanged with Network provider");
		            	  ad.onLocationChanged(loc);
		              }
		            } catch(SecurityException e) {
		            	loc = null;
			   		} catch(Exception e) { }
	            }
	    	}
	    }
	    
	    protected void onProgressUpdate(Void... values) {
	    }
	    
	}

	/**
	 * Raw updates need no action here; the screen changes only through the address, city and site
	 * callbacks.
	 */
	@Override
	public void onLocationChanged(Location loc) {}
	
	/**
	 * Updates the startup dialog's text; it has no effect once the dialog is gone or when a fixed
	 * site is set.
	 */
	@Override
	public void onAddressLookup(Location loc) {
		if(progressDialog != null) {
			messageProgressDialog("Waiting for Location");
		}
	}
	@Override
	public void onCityChanged(Address address) {
		if(progressDialog != null) {
			messageProgressDialog("Retrieving site information");
		}
	}
	
	/**
	 * Always removes the startup dialog. While visible, shows the error and closes the activity on
	 * Close if fatal. While hidden, a fatal error finishes at once and a non-fatal one is dropped.
	 */
	@Override
	public void onSiteSelectError(String title, String msg,boolean fatal) {
		// Copied into a final local so the anonymous Close listener can read it.
		final boolean isFatal = fatal;
		removeProgressDialog();
        // Dialogs are shown only while this activity is in the foreground.
        if(isCurrentActivity) {
            new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNeutralButton("Close", new DialogInterface.OnClickListener () {
                        public void onClick(DialogInterface dlg,int which) {
                            if(isFatal)
                                finish();
                        }
                    }).show();
        } else if(fatal) {
            finish();
        }
	}
    /**
     * Closes any picker this activity already started with PICK_SITE, then opens a new one, so
     * only one picker is open at a time.
     */
    @Override
	public void onSiteSelectPickSite() {
        try {
            // Exceptions from closing the old picker are ignored, so the new picker still opens.
            finishActivity(PICK_SITE);
        } catch(Exception e) { }
		removeProgressDialog();
		setProgressBarIndeterminateVisibility(false);
		Intent in = new Intent(this, PickSite.class);
		startActivityForResult(in,PICK_SITE);
	}
	/**
	 * Closes any open picker, removes the startup UI and rebuilds the grid if visible; if hidden,
	 * the next onResume calls adjustView.
	 */
	@Override
	public void onSiteChanged(boolean cityChanged) {
        try {
		    this.finishActivity(PICK_SITE);
        } catch(Exception e) { }
		removeProgressDialog();
		setProgressBarIndeterminateVisibility(false);
		ad.GOLog("Main: onSiteChanged, calling adjustView");
        if(isCurrentActivity) {
            adjustView();
        }
        // ad's message is shown only when the city itself changed and the message is not empty.
        if(cityChanged && ad.getMessage().length() > 0) {
            new AlertDialog.Builder(this).setMessage(ad.getMessage()).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                }
            }).show();
        }
	}

    @Override
    public void onAddressChanged(Address address) {

    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// onActivityResult runs before onResume, so clearing the flag here stops onResume asking
		// for the site again just after the user picked one.
		if(requestCode == PICK_SITE) {
            contactServerOnResume = false;
        }
        if(requestCode == VIEW_ISSUE) {
			// A result code of 1 from ViewIssue opens NewIssue; any other result just returns to
			// this screen.
			if(resultCode == 1) {
                Intent in = new Intent(this, NewIssue.class);
                startActivity(in);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    /**
     * Serves the LinearLayouts in allPages as pager pages, without copying them, so it always
     * reflects the list adjustView last built.
     */
    private class IconPagerAdapter extends PagerAdapter
    {
        private IconPagerAdapter() {
        }

        @Override
        public int getCount()
        {
            // Follows allPages directly; the count is 0 before the first rebuild and whenever the
            // button list is null.
            return allPages.size();
        }

        /**
         * Uses the older View-based overloads, which PagerAdapter's ViewGroup versions call.
         */
        public Object instantiateItem(View collection, int position)
        {
            LinearLayout curLayout = allPages.get(position);
            ((ViewPager) collection).addView(curLayout, 0);
            // The layout itself is the page key, which is why isViewFromObject compares by
            // identity.
            return curLayout;
        }

        @Override
        public void destroyItem(View collection, int position, Object view)
        {
            ((ViewPager) collection).removeView((LinearLayout) view);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and recreate all
            // pages, so rebuilt layouts replace the old ones.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Matches because instantiateItem returns the page layout itself as the key.
            return view == object;
        }


        @Override
        public void finishUpdate(ViewGroup container) {}

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so the grid is rebuilt from allPages each time instead of
            // restored.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {}

    }
}
