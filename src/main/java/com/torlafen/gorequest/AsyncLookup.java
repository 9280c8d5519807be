/*
 * Turns an address string into an Address, either with the platform Geocoder on a background
 * thread or with the app server over a Volley request. The constructor starts the lookup at once,
 * choosing the path from the app's geocode method. Either path ends by passing an Address, or null
 * on any failure, to the callback's updateAddress. setCallback replaces the callback, and when it
 * is null the result is dropped.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// ____________________________________________
// AsyncLookup
//
// This class does forward geocoding, through the built-in geocoder or the GO server,
//     without blocking the main thread
class AsyncLookup {
    private Context context;
    private GORequestApp ad;
    private AsyncLookupInterface callback;
    private String addressStr;

    AsyncLookup(Context inContext, GORequestApp inAppData, AsyncLookupInterface inCallback, String inValue) {
        context = inContext;
        ad = inAppData;
        callback = inCallback;
        addressStr = inValue;
        // Method 1 means the app server; any other value uses the platform geocoder.
        if (ad.getGeocodeMethod() != 1) {
            geocodeGoogle();
        }
        else {
            geocodeServer();
        }
    }

    private void geocodeGoogle() {
        ad.GOLog("AsyncLookup: ctor:  google geocode on: "+addressStr);
        AsyncLookupTask asyncLookupTask = new AsyncLookupTask();
        asyncLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressStr);
    }

    private void geocodeServer() {
        String url = null;
        ad.GOLog("AsyncLookup: ctor:  server geocode on: "+addressStr);
        try {
            // The address and device id are URL-encoded, so spaces and commas in a street address
            // survive the query string.
            url = ad.getBaseURL() + "?cmd=geocode&location=" +
                    URLEncoder.encode(addressStr, "UTF-8") + "&deviceId=" + URLEncoder.encode(ad.getAppDeviceId(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a status of "OK" is read for coordinates; any other status, a
                            // missing key or a network error gives the callback null.
                            if (response.getString("status").compareTo("OK") != 0) {
                                ad.GOLog("AsyncLookup: geocodeServer: status = " + response.getString("status"));
                                if (callback != null)
                                    callback.updateAddress(null);
                            }
                            else {
                                Address address = new Address(Locale.getDefault());
                                address.setLatitude(response.getDouble("latitude"));
                                address.setLongitude(response.getDouble("longitude"));
                                address.setAddressLine( 0, response.getString("addressline"));
                                ad.GOLog("AsyncLookup: geocodeServer: GO  Lookup returns :" + address);
                                if (callback != null)
                                    callback.updateAddress(address);
                            }
                        } catch (JSONException e) {
                            ad.GOLog("AsyncReverseLookup: geocodeServer: REST returned exception: " + e.toString());
                            if (callback != null)
                                callback.updateAddress(null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ad.GOLog("AsyncReverseLookup: geocodeServer: error:" + error.toString());
                        if (callback != null)
                            callback.updateAddress(null);
                    }
                });

        // Access the RequestQueue through your singleton class.
        ad.addToRequestQueue(jsObjRequest);
    }
    /**
     * Lets the caller swap or clear the receiver while a lookup is in flight; each result path
     * checks for null first.
     */
    public void setCallback(AsyncLookupInterface inCallback){
        callback = inCallback;
    }
    private class AsyncLookupTask extends AsyncTask<String, Void, Address> {
        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(Address result) {
            if (result != null)
                ad.GOLog("AsyncReverseLookup: onPostExecute: Geocode returns with " + result.toString());
            else
                ad.GOLog("AsyncReverseLookup: onPostExecute: Geocode returns with null");
            // onPostExecute runs on the main thread, so the callback can touch views.
            if (callback != null)
                callback.updateAddress(result);
        }

        @Override
        protected Address doInBackground(String... parameter) {
            Address address = null;
            Geocoder gc = new Geocoder(context);
            String value = parameter[0];
            // Input without a comma gets the local area appended: "100 Main St" becomes "100 Main
            // St,<city>" when the app has a single site, or "100 Main St,<site city>,<site state>"
            // otherwise.
            if (!value.contains(",")) {
                if (ad.getOnlySite().length() > 0)
                    value += ("," + ad.getCityName());
                else
                    value += ("," + ad.getSiteCity() + "," + ad.getSiteState());
            }
            ad.GOLog("AsyncLookup: doInBackground: calling built-in geocoder for " + value);
            try {
                // At most one match is asked for, and only the first is used.
                List<Address> addresses = gc.getFromLocationName(value, 1);
                if (addresses.size() > 0) {
                    address = addresses.get(0);
                    ad.GOLog("AsyncLookup: doInBackground: geocode returned: " + address.toString());
                } else {
                    ad.GOLog("AsyncLookup: doInBackground: Address not found with lookup of '" + value + "' return 0 hits");
                    address = null;
                }
            } catch (Exception e) {
                ad.GOLog("AsyncLookup: doInBackground: Address lookup, geocode exception:" + e.toString());
                address = null;
            }
            return address;
        }
    }


}
