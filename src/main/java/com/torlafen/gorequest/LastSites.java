/*
 * Keeps a most-recent-first list of at most five sites, each a name and a site value. The list can
 * be loaded from a JSON array and written back to one.
 */
package com.torlafen.gorequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastSites {
    // Save the most recent sites that were set by the PickSite activity
    private ArrayList<GOSite> theList;
    private static int listSize = 5;
    public LastSites() {
        theList = new ArrayList<GOSite>();
    }

    public LastSites(JSONArray array)
    {
        theList = new ArrayList<GOSite>();
        int num = array.length();
        // A JSON entry missing "name" or "site" is skipped, so the list can end up shorter than
        // num.
        num = Math.min(num, listSize); // don't put more than listSize in
        for(int i=0; i < num; i++) {
            try {
                JSONObject curO = array.getJSONObject(i);
                GOSite curG = new GOSite(curO.getString("name"), curO.getString("site"));
                theList.add(curG);
            } catch (Exception e) { }
        }
    }

    public ArrayList<GOSite> getList() {
        return theList;
    }

    public void clear() {
        theList.clear();
    }

    /**
     * Matches on name only, so re-adding a name with a new site value replaces the old entry. For
     * example, adding C to [A,B,C,D,E] gives [C,A,B,D,E]. Adding F to that gives [F,C,A,B,D] after
     * the trim.
     */
    public void add(String name, String site) {
        // Look for the site in the existing list; remove it
        for(int i = 0; i < theList.size(); i++) {
            GOSite curG = theList.get(i);
            if (curG.name.equals(name)) {
                theList.remove(i);
                break;
            }
        }
        GOSite newSite = new GOSite(name, site);
        theList.add(0, newSite); // insert at beginning

        // Remember only listSize sites
        while(theList.size() > listSize) {
            // Removing at index listSize again and again drops entries from the tail until only
            // listSize remain.
            theList.remove(listSize);
        }
    }

    public GOSite get(int i) {
        return theList.get(i);
    }

    /**
     * Writes an array of {"name","site"} objects, the same shape the JSONArray constructor reads
     * back.
     */
    public String toString() {
        JSONArray array = new JSONArray();
        for(int i=0; i < theList.size(); i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", theList.get(i).name);
                obj.put("site", theList.get(i).site);
            } catch (Exception e) { }
            array.put( obj );
        }
        return array.toString();
    }
}
