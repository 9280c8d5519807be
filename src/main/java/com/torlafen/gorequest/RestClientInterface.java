package com.torlafen.gorequest;

import org.json.JSONObject;

/**
 * Receives a JSON reply from the server.
 */
public interface RestClientInterface {
    void restResponse(JSONObject ret);
    void GOLog(String str);
}
