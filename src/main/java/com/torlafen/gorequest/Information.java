/*
 * Shows the site information page as HTML in a WebView, titled with the city name, plus a version
 * line. Two footer taps less than a second apart ask the application object to send a debug
 * report.
 */
package com.torlafen.gorequest;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Information extends AppCompatActivity {

	private WebView browser;
	private GORequestApp ad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ad = ((GORequestApp) getApplication());
		super.onCreate(savedInstanceState);
		ad.setTitleColor(this);
		setContentView(R.layout.information);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		// Display the site information page
		browser = (WebView) findViewById(R.id.webkit);
		browser.clearCache(true);	
		// A null base URL loads the HTML as standalone content, so relative links in it have
		// nothing to resolve against.
		browser.loadDataWithBaseURL(null, ad.getSiteInformation(), "text/html", "UTF-8", null);
		setTitle(ad.getCityName());
		TextView ver = (TextView)findViewById(R.id.ver);
  		ver.setText("Version: " + ad.getAppVersion() + "." + ad.getDebugVersion());
		// Tap the footer twice within a second to send debug information to the server.
		ImageView footer = (ImageView) findViewById(R.id.footer);
		footer.setOnTouchListener(new View.OnTouchListener() {
			int numTaps = 0;
			long lastTime=0;
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction()==MotionEvent.ACTION_DOWN) {
					long eTime=e.getEventTime();
					// A gap of more than 1000 ms restarts the count, so taps at 0, 400 and 1600 ms
					// count 1, 2, 1. The report is sent only when the count reaches exactly 2, so
					// a third quick tap sends nothing more.
					if ((eTime - lastTime) > 1000) {
						numTaps=0;
					}
					numTaps++;
					lastTime=eTime;

					if (numTaps == 2) {
						ad.sendCrashToServer("Manual send from Information footer", "");
						Toast.makeText(getBaseContext(), "Debug Information sent", Toast.LENGTH_LONG).show();
					}
				}
				// Returning false leaves the view's own touch handling to run; only ACTION_DOWN is
				// counted here.
				return false;
			}
		});
	}

}
