package com.torlafen.gorequest;

import android.location.Address;
import android.location.Location;

/**
 * Location, address and site callbacks that GORequestApp sends to the screens registered with
 * addLocationNotification.
 */
public interface GOLocationListener {
    void onLocationChanged(Location loc);
    void onAddressLookup(Location loc);
    void onCityChanged(Address address);
    void onSiteSelectError(String title, String msg, boolean fatal);
    void onSiteSelectPickSite();
    void onSiteChanged(boolean cityChanged);
    void onAddressChanged(Address address);
}
