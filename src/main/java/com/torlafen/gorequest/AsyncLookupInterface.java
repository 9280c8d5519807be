package com.torlafen.gorequest;

import android.location.Address;

/**
 * Receives the address AsyncLookup found for a typed address (null when none was found).
 */
public interface AsyncLookupInterface {
    void updateAddress(Address address);
}
