/*
 * Retained fragment that submits a new issue to the server as one multipart POST and hands the
 * parsed JSON reply to the hosting activity. newInstance packs the photo details into arguments;
 * onCreate unpacks them, builds the request and queues it at once, so creating the fragment is
 * what starts the upload. getParams takes the form fields from the shared application state.
 * getByteData decodes the photo, rotates it, shrinks it to fit 640 x 480 and sends it as JPEG.
 * Success and failure each end in one restResponse call, with an empty JSONObject standing for
 * failure, made only while an activity is attached.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateNewTaskFragment extends Fragment {
    /**
     * Argument keys shared by newInstance and onCreate; both sides must use the same constants.
     */
    static final String HASPHOTO = "hasPhoto";
    static final String PHOTOLOCATION = "photoLocation";
    static final String PHOTOORGWIDTH = "photoOrgWidth";
    static final String PHOTOORGHEIGHT = "photoOrgHeight";
    static final String PHOTOEXIFORIENTATION = "photoExifOrientation";
    static final String VIDEOFILENAME = "videoFileName";
    /**
     * Photo details copied from the arguments in onCreate; the request reads them later, when it
     * builds its byte parts.
     */
    boolean hasPhoto;
    String photoLocation;
    int photoOrgWidth;
    int photoOrgHeight;
    int photoExifOrientation;
    private GORequestApp ad;
    private RestClientInterface callback;

    // newInstance constructor for creating fragment with arguments
    public static GenerateNewTaskFragment newInstance(boolean hasPhoto, String photoLocation, int photoOrgWidth, int photoOrgHeight, int photoExifOrientation, String videoFileName) {
        GenerateNewTaskFragment f = new GenerateNewTaskFragment();
        // The capacity of 5 is only an initial size; the Bundle grows to hold all six values.
        Bundle bdl = new Bundle(5);
        bdl.putBoolean(GenerateNewTaskFragment.HASPHOTO, hasPhoto);
        bdl.putString(GenerateNewTaskFragment.PHOTOLOCATION, photoLocation);
        bdl.putInt(GenerateNewTaskFragment.PHOTOORGWIDTH, photoOrgWidth);
        bdl.putInt(GenerateNewTaskFragment.PHOTOORGHEIGHT, photoOrgHeight);
        bdl.putInt(GenerateNewTaskFragment.PHOTOEXIFORIENTATION, photoExifOrientation);
        bdl.putString(GenerateNewTaskFragment.VIDEOFILENAME, videoFileName);
        f.setArguments(bdl);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // RestClientInterface, so every host must implement it.
        callback = (RestClientInterface)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain the fragment
        setRetainInstance(true);
        hasPhoto = getArguments().getBoolean(GenerateNewTaskFragment.HASPHOTO);
        photoLocation = getArguments().getString(GenerateNewTaskFragment.PHOTOLOCATION);
        photoOrgWidth = getArguments().getInt(GenerateNewTaskFragment.PHOTOORGWIDTH);
        photoOrgHeight = getArguments().getInt(GenerateNewTaskFragment.PHOTOORGHEIGHT);
        photoExifOrientation = getArguments().getInt(GenerateNewTaskFragment.PHOTOEXIFORIENTATION);

        // The host must be a NewIssue whose ad field is already set, because it supplies the URL,
        // the form values and the request queue.
        ad = ((NewIssue) getActivity()).ad;

        // Create a request
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, ad.getBaseURL(),
            new Response.Listener<NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {
                    // The body is decoded with the platform default charset and parsed as a single
                    // JSON object.
                    String resultResponse = new String(response.data);
                    try {
                        JSONObject result = new JSONObject(resultResponse);
                        //
                        // Send the response to the Activity which launched this task
                        //
                        if (callback != null) {
                            // callback is null between onDetach and the next onAttach; a reply
                            // arriving in that gap is only logged.
                            callback.restResponse(result);
                        }
                        else {
                            ad.GOLog("GenerateNewCaseFragment: restResponse: NO CALLBACK DEFINED");
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not JSON fails as an error response does
                        if (callback != null) {
                            callback.restResponse(new JSONObject());
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ad.GOLog("GenerateNewTaskFragment: onErrorResponse: " + error.toString());
                    //
                    // Return an empty response to the Activity which launched this task
                    //
                    if (callback!= null) {
                        callback.restResponse(new JSONObject());
                    }
                }
            }
        ) {
            /*
             * If you pass some parameters
             */
            @Override
            protected Map<String, String> getParams() {
                // Values are read from the shared application state when this method runs, not
                // when the fragment was created.
                Map<String, String> params = new HashMap<>();
                // the POST parameters:
                params.put("cmd", "newcase");
                params.put("ver", ad.getAppVersion());
                if (ad.isSendLogs()) {
                    params.put("mobileLog", ad.getLogStr());
                }
                // mobileType is "1" when no single site is fixed (getOnlySite returns an empty
                // string) and "5" otherwise.
                params.put("mobileType", ad.getOnlySite().equals("") ? "1" : "5");
                params.put("mobileToken", ad.getRegistrationId());
                params.put("mobileCityName", ad.getCityName());
                params.put("howEntered", "Android");
                params.put("deviceId", ad.getAppDeviceId());
                params.put("currentProcess", "Android");
                params.put("classificationText", ad.getTopic());
                // An empty description is replaced by "Photo submitted", so the field is never
                // sent blank.
                if (ad.getDescription().length() == 0) {
                    params.put("description", "Photo submitted");
                }
                else {
                    params.put("description", ad.getDescription());
                }
                // Contact fields are added only when non-empty, so a blank value is left out of
                // the request entirely.
                if (ad.getLastEmail().length() > 0) {
                    params.put("email", ad.getLastEmail());
                }
                if (ad.getLastPhone().length() > 0) {
                    params.put("phone", ad.getLastPhone());
                }
                if (ad.getLastName().length() > 0) {
                    params.put("fullName", ad.getLastName());
                }
                // Address and coordinates are sent only for topics that take a location.
                if (ad.topicHasLocation()) {
                    if (ad.getIssueAddress().length() > 0) {
                        // add in address
                        params.put("location", ad.getIssueAddress());
                    }
                    if (ad.getIssueLocation() != null) {
                        // locationCoord format: longitude,latitude,accuracy,1
                        params.put("locationCoord", ad.getIssueLocation().getLongitude() + ","
                                + ad.getIssueLocation().getLatitude() + "," + ad.getIssueLocation().getAccuracy() + ",1");
                    }
                }
                //
                // Add any additional information the user entered in the New Issue screens
                //
                for (Map.Entry<String, String> entry : ad.getAllAdditionalFields().entrySet()) {
                    // Additional fields are added after the fixed ones, so one with the same key
                    // as a fixed parameter replaces it in the map.
                    params.put(entry.getKey(), entry.getValue());
                }
                if (ad.getGpsCity() != null) {
                    params.put("mobileCity", ad.getGpsCity());
                }
                if (ad.getGpsCounty() != null) {
                    params.put("mobileCounty", ad.getGpsCounty());
                }
                if (ad.getGpsState() != null) {
                    params.put("mobileState", ad.getGpsState());
                }
                //
                // Tell the server when the user placed the location manually.
                //
                if (ad.isLocationOverridden()) {
                    params.put("mobileLocationManual", "1");
                }
                // Locale.US keeps the number in ASCII digits whatever the device locale.
                params.put("mobileDebugVersion", String.format(Locale.US, "%d", ad.getDebugVersion()));
                // Photo attachment metadata; the image itself is sent in getByteData()
                if (hasPhoto) {
                    // These keys share the index 100 with the attachments[100][name] image part
                    // added in getByteData.
                    params.put("attachments[100][note]", "");
                    params.put("attachments[100][attachmentType]", "");
                }
                return params;
            }

            /*
             * pass files using below method
             */
            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();

                if (hasPhoto) {
                    Bitmap photoBitMap;

                    // The EXIF orientation tells whether the image needs rotating; for a 90/270 degree
                    // rotation the stored width and height are swapped.
                    if (photoExifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || photoExifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        int t;
                        t = photoOrgWidth;
                        photoOrgWidth = photoOrgHeight;
                        photoOrgHeight = t;
                    }

                    // Both divisions are integer divisions, and the smaller factor keeps the
                    // decoded image at least 640 x 480. A 4000 x 3000 photo gives factors 6 and 6;
                    // BitmapFactory rounds a sample size of 6 down to 4 and decodes 1000 x 750. A
                    // photo narrower than 640 gives 0, which BitmapFactory treats as 1 (full
                    // size).
                    int wFactor = photoOrgWidth / 640;
                    int hFactor = photoOrgHeight / 480;
                    int sampleSize = Math.min(wFactor, hFactor);
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = sampleSize;
                    photoBitMap = BitmapFactory.decodeFile(photoLocation, opt);

                    photoBitMap.setDensity(Bitmap.DENSITY_NONE);
                    // Rotation is applied after decoding from the stored EXIF orientation, because
                    // decodeFile does not apply EXIF orientation itself.
                    photoBitMap = ad.rotateBitmap(photoBitMap, photoExifOrientation);
                    // Resize bitmap if current size is bigger than 640 x 480
                    if (photoBitMap.getWidth() > 640 || photoBitMap.getHeight() > 480) {
                        // The smaller ratio keeps the aspect ratio and fits both bounds. A 1000 x
                        // 750 image gives 0.64 for both ratios, so 640 x 480. A portrait 750 x
                        // 1000 gives min(0.853, 0.48) = 0.48, so 360 x 480.
                        double wfactor = 640.000 / photoBitMap.getWidth();
                        double hfactor = 480.000 / photoBitMap.getHeight();
                        double factor = Math.min(wfactor, hfactor);
                        double newHeight = factor * photoBitMap.getHeight();
                        double newWidth = factor * photoBitMap.getWidth();

                        photoBitMap = Bitmap.createScaledBitmap(photoBitMap, (int) newWidth, (int) newHeight, false);
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG quality 60 trades image quality for a smaller upload.
                    photoBitMap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                    byte[] b = baos.toByteArray();

                    params.put("attachments[100][name]", new VolleyMultipartRequest.DataPart("photo.jpg", b, "image/jpeg"));
                }
                return params;
            }
        };

        // Add the request to the queue
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy set just above allows a 15 s timeout and one retry, after which the
        // error listener runs.
        ad.addToRequestQueue(multipartRequest);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing callback stops the retained fragment from holding the old activity; both
        // listeners check it before replying.
        callback = null;
    }

}
