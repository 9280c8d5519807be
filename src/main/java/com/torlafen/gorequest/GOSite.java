package com.torlafen.gorequest;

/**
 * A site the server can serve: its display name and its site code.
 */
public class GOSite {
    public String name;
    public String site;

    public GOSite(String name, String site) {
        this.name = name;
        this.site = site;
    }
}
