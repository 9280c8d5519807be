package com.torlafen.gorequest;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the names of the sites from ad.getAllSites(). Choosing one clears the access key, asks the
 * app to set up that site, and returns its site value as the "site" extra with RESULT_OK. Back is
 * disabled, so picking a site is the only way off this screen. Three quick taps on the label open
 * a dialog that stores an access key and asks the app to look up a site again. Every resume except
 * the first one after onCreate also repeats that lookup.
 */
public class PickSite extends ListActivity {
    private GORequestApp ad;
    boolean contactServerOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = (GORequestApp)getApplication();
        setContentView(R.layout.pick_site);
        ad.GOLog("PickSite: onCreate");
        contactServerOnResume = false;
        setPick();
        // Three quick taps on the label open a dialog for entering an access key
        TextView label = (TextView)findViewById(R.id.label);
        label.setOnTouchListener(new View.OnTouchListener() {
            EditText keyField;
            Dialog dl;
            int numTaps = 0;
            long lastTime = 0L;

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    long eTime = event.getEventTime(); // milliseconds since boot
                    // The gap is measured between consecutive taps. Taps at 0, 800 and 1500 ms
                    // count 1, 2, 3 and open the dialog. Taps at 0 and 1200 ms reset the count, so
                    // the second tap counts as 1.
                    if (eTime - lastTime > 1000) { // More than a second since the last tap; start from zero
                        numTaps = 0;
                    }
                    numTaps++;
                    lastTime = eTime;

                    // The dialog opens only when the count reaches exactly 3. Further quick taps
                    // push the count past 3 without opening another dialog, until a gap of more
                    // than a second resets it.
                    if (numTaps == 3) {
                        try {
                            dl = new Dialog(PickSite.this);
                            // Set the title
                            dl.setTitle("Enter Key");
                            // Set the content
                            dl.setContentView(R.layout.key_dialog);
                            keyField = (EditText) dl.findViewById(R.id.keyfield);
                            Button ok = (Button) dl.findViewById(R.id.okButton);
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String key = keyField.getText().toString();
                                    ad.GOLog("Main: New key entered");
                                    ad.setAccessKey(key);

                                    dl.dismiss();
                                    ad.getSiteForLocation();
                                }
                            });
                            dl.show();
                        } catch (Exception e) {
                            ad.GOLog("PickSite: setOnTouchListener: Exception " + e.toString());
                        }
                    }
                }
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });

    }

    private void setPick() {
        // Populate the list
        TextView siteNone = (TextView)findViewById(R.id.sitenone);
        ListView theList = getListView();
        ArrayList<GOSite> sites = ad.getAllSites();
        String[] items;

        // A null or empty site list hides the list and shows the "sitenone" text instead.
        if (sites == null || sites.size() == 0) {
            // No sites available
            theList.setVisibility(View.INVISIBLE);
            siteNone.setVisibility(View.VISIBLE);
        } else {
            // We are in some sites
            theList.setVisibility(View.VISIBLE);
            siteNone.setVisibility(View.INVISIBLE);
            items = new String[sites.size()];
            for (int i = 0; i < sites.size(); i++) {
                items[i] = sites.get(i).name;
            }

            // The items keep the order of getAllSites(), so a row position indexes straight into
            // that list in onListItemClick.
            setListAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1,
                    items));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate resets the flag, so the first resume after creation only sets it. Later
        // resumes, such as returning from another screen, call getSiteForLocation() again.
        if (this.contactServerOnResume) {
            ad.getSiteForLocation();
        } else {
            this.contactServerOnResume = true;
        }
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        String site = "";

        try {
            ArrayList<GOSite>allSites = ad.getAllSites();
            site = allSites.get(position).site;
            // The key is cleared before the chosen site is requested, so no earlier key is in
            // effect for it.
            ad.setAccessKey(""); // reset any key
            ad.getSiteForLocation(site);
        } catch (Exception e) { }

        // If the lookup above threw, site is still "" and is returned with RESULT_OK anyway.
        Intent result = new Intent();
        result.putExtra("site", site);
        PickSite.this.setResult(RESULT_OK, result);
        PickSite.this.finish(); // return to wherever we said we came from.
    }
    @Override
    public void onBackPressed()
    {
        // Do nothing - the back button doesn't leave this screen
    }

}
