/*
 * Keeps the five most recent topic strings, newest first. Adding a topic that is already present
 * moves it to the front instead of duplicating it. The list round-trips through a JSON array of
 * strings.
 */
package com.torlafen.gorequest;

import java.util.ArrayList;

import org.json.JSONArray;

public class LastTopics {
    private ArrayList<String> theList;
    private static int listSize = 5;
    public LastTopics() {
        theList = new ArrayList<String>();
    }

    public LastTopics(JSONArray array)
    {
        theList = new ArrayList<String>();
        int num = array.length();
        num = Math.min(num, listSize); // don't put more than listSize in
        for(int i=0; i < num; i++) {
            try {
                // Elements that cannot be read as strings are skipped.
                theList.add( array.getString(i) );
            } catch (Exception e) { }
        }
    }

    public ArrayList<String> getList() {
        return theList;
    }

    public void clear() {
        theList.clear();
    }

    public void add(String s) {
        // Uses equals, so only an identical string counts as already present.
        int already = theList.indexOf(s);
        if (already != -1) { // it's already in the list, remove it
            theList.remove(already);
        }
        theList.add(0, s); // insert at the beginning

        // Remember only listSize topics
        while(theList.size() > listSize) {
            theList.remove(listSize);
        }
    }

    public String get(int i) {
        return theList.get(i);
    }

    public String toString() {
        return new JSONArray(theList).toString();
    }
}
