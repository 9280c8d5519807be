package com.torlafen.gorequest;

import android.location.Address;

/**
 * Receives the address AsyncReverseLookup found for a location (null when none was found).
 */
public interface AsyncReverseLookupInterface {
    void updateLocation(Address address);
    void GOLog(String str);
}
