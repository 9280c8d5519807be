/*
 * Turns a device Location into an Address without blocking the main thread, using a Google
 * geocoding web request and the app server. The constructor starts at once: with geocode method 1
 * and a base URL set it goes straight to the server, otherwise it tries the web request first. A
 * non-OK status, a parse failure or a network error on that request falls back to geocodeServer.
 * Results reach the callback's updateLocation, and setCallback can replace or clear the callback
 * at any time.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ____________________________________________
// AsyncReverseLookup
//
// This class is a frontend to use GO server and Google Geocoding to do fallback reverse geocoding without blocking the main thread.
// Callers pass in their interface and a reference to a GO_Request app class instance
class AsyncReverseLookup {
    private Context context;
    private GORequestApp ad;
    private AsyncReverseLookupInterface callback;
    private Location loc;

    AsyncReverseLookup(Context inContext, GORequestApp inAppData, AsyncReverseLookupInterface inCallback, Location inLoc) {
        context = inContext;
        ad = inAppData;
        callback = inCallback;
        loc = inLoc;
        ad.GOLog("AsyncReverseLookup: ctor: Reverse geocode on: "+inLoc.toString());
        // The server path is taken only when a base URL exists; otherwise the web request runs,
        // and its failures still end in geocodeServer.
        if (ad.getGeocodeMethod() == 1 && !ad.getBaseURL().equals("")) {
            geocodeServer();
        }
        else {
            geocodeGoogle();
        }
    }

    private void geocodeGoogle() {
        // The endpoint comes from a string resource; the coordinates are sent as "lat,lng"
        // together with the app's geocoding key.
        String url = ad.getString(R.string.geocodeURL)+"?latlng="+loc.getLatitude()+","+
                loc.getLongitude()+"&key="+ad.getGeocodeKey();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").compareTo("OK") != 0) {
                                ad.GOLog("AsyncReverseLookup: geocodeGoogle: REST Return status " + response.getString("status"));
                                geocodeServer();
                                return;
                            }
                            JSONArray results = response.getJSONArray("results");
                            ad.GOLog("AsyncReverseLookup: backupReverseGeocode: REST API returned with "+results.length()+" items");
                            // Only the first result is used; an empty results array throws here
                            // and goes to the server fallback.
                            JSONObject result = results.getJSONObject(0);
                            Address address = new Address(Locale.getDefault());
                            String streetNumber="";
                            String streetName="";

                            JSONArray jArray = result.getJSONArray("address_components");
                            for (int i = 0; i < jArray.length (); i++)
                            {
                                JSONObject cObject = jArray.getJSONObject(i);
                                // Each component is classified by its first type only;
                                // unrecognised types are ignored.
                                String type = cObject.getJSONArray("types").getString(0);
                                if (type.equals("country")) {
                                    // Country, locality and county take the short name, while the
                                    // state takes the long name.
                                    address.setCountryCode(cObject.getString("short_name"));
                                }
                                else if (type.equals("locality")) {
                                    address.setLocality( cObject.getString("short_name") );
                                }
                                else if (type.equals("administrative_area_level_2")) {
                                    address.setSubAdminArea(cObject.getString("short_name"));
                                }
                                else if (type.equals("administrative_area_level_1")) {
                                    address.setAdminArea( cObject.getString("long_name") );
                                }
                                else if (type.equals("street_number")) {
                                    streetNumber = cObject.getString("long_name");
                                }
                                else if (type.equals("route")) {
                                    streetName = cObject.getString("short_name");
                                }
                            }
                            // Trimming drops the space when a part is missing: "12" and "Elm St"
                            // give "12 Elm St", and no street number gives "Elm St".
                            String fullStreet = streetNumber + " " + streetName;
                            fullStreet = fullStreet.trim();
                            address.setAddressLine(0, fullStreet);
                            ad.GOLog("AsyncReverseLookup: backupReverseGeocode: Rest API returns address:" + address);
                            if (callback != null)
                                callback.updateLocation(address);
                        }
                        catch (JSONException e) {
                            ad.GOLog("AsyncReverseLookup: geocodeGoogle: REST returned exception: " + e.toString());
                            geocodeServer();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ad.GOLog("AsyncReverseLookup: geocodeGoogle: error:" + error.toString());
                        geocodeServer();
                    }
                });

        // Access the RequestQueue through your singleton class.
        ad.addToRequestQueue(jsObjRequest);
    }
    private void geocodeServer() {
        // Without a base URL (no site yet) no request is made and the callback gets a null address.
        if (!ad.getBaseURL().equals("")) {
            String url = "";
            try {
                url = ad.getBaseURL() + "?cmd=reverseGeocode&lat=" + loc.getLatitude() + "&lng=" + loc.getLongitude()+ "&deviceId=" + URLEncoder.encode(ad.getAppDeviceId(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A non-OK status here is only logged, and the callback is not
                                // called.
                                if (response.getString("status").compareTo("OK") != 0) {
                                    ad.GOLog("AsyncReverseLookup: geocodeServer: status = " + response.getString("status"));
                                } else {
                                    Address address = new Address(Locale.getDefault());
                                    // Each of these keys must be present; a missing one throws and
                                    // goes to the catch below.
                                    address.setCountryCode(response.getString("country"));
                                    address.setLocality(response.getString("locality"));
                                    address.setSubAdminArea(response.getString("subadminarea"));
                                    address.setAdminArea(response.getString("adminarea"));
                                    address.setAddressLine(0, response.getString("addressline"));
                                    ad.GOLog("AsyncReverseLookup: goReverseGeocode: GO Reverse Lookup returns address:" + address);
                                    if (callback != null)
                                        callback.updateLocation(address);
                                }
                            } catch (JSONException e) {
                                ad.GOLog("AsyncReverseLookup: geocodeServer: REST returned exception: " + e.toString());
                                // A parse failure or an error response ends the lookup with a
                                // null address, as a lookup without a base URL does.
                                if (callback != null)
                                    callback.updateLocation(null);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ad.GOLog("AsyncReverseLookup: geocodeServer: error:" + error.toString());
                            if (callback != null)
                                callback.updateLocation(null);
                        }
                    });

            // Access the RequestQueue through your singleton class.
            ad.addToRequestQueue(jsObjRequest);
        }
        else if (callback != null) {
            callback.updateLocation(null);
        }
    }


    /**
     * Lets the caller swap or clear the receiver while a request is outstanding, since every
     * result path checks for null.
     */
    public void setCallback(AsyncReverseLookupInterface inCallback){
        callback = inCallback;
    }

}
