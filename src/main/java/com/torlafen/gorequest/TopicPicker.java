package com.torlafen.gorequest;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists topics for one group and opens NewIssue for the one the user taps. getAllTopics() is a
 * JSON object keyed by topic name, and each value carries "g" (its group) and "d" (its
 * description). When the app has groups, only entries whose "g" matches the "group" extra are
 * listed. A search intent sends a searchtopics request, and the reply replaces the rows in place
 * with the labels and descriptions found. The options menu repeats IssuePicker's search view and
 * recent-topic entries.
 */
public class TopicPicker extends AppCompatActivity {
    private GORequestApp ad;
    private ListView topicView;
    private List<JSONObject> topics;
    private goAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = (GORequestApp)getApplication();
        setContentView(R.layout.pick_topic);
        // Get the intent, verify the action and get the query
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            String query = getIntent().getStringExtra(SearchManager.QUERY);
            search(query);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ListView topicView = (ListView)findViewById(R.id.list);

        // The group is turned into a string because "g" values are compared as strings. For
        // example, extra 3 becomes "3" and matches "g":"3".
        String group = Integer.toString(getIntent().getIntExtra("group", 0)); // default to group 0 if not passed

        topics = new ArrayList<JSONObject>();
        JSONObject allTop = ad.getAllTopics();
        Iterator<String> keysIterator = allTop.keys();

        // Create the new topic list, using only the topics in this group
        while(keysIterator.hasNext()) {
            String curTopicName = keysIterator.next();
            try {
                JSONObject value = allTop.getJSONObject(curTopicName);
                if (ad.hasTopicGroups()) {
                    // When groups exist, an entry with no "g" throws and is skipped.
                    if (value.getString("g").equals(group)) {
                        // The key name is copied into the entry as "topic", which is where the row
                        // view and the click handler read it.
                        value.put("topic",  curTopicName);
                        topics.add(value);
                    }
                } else {
                    value.put("topic", curTopicName);
                    topics.add(value);
                }
            } catch (Exception e) {}
        }
        adapter = new goAdapter(this, R.layout.topic_row, topics);
        topicView.setAdapter(adapter);
        topicView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(parent, view, position, id);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topic_menu, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchViewAction = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Uses this activity's own component, so searches from here relaunch TopicPicker.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());

        searchViewAction.setSearchableInfo(searchableInfo);
        searchViewAction.setIconifiedByDefault(true);
        ArrayList<String> lastTopics = ad.getLastTopics();
        int startId = 100;
        int curMenuId = startId;

        for (String s: lastTopics) {
            menu.add(0, curMenuId, curMenuId, s).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER);
            curMenuId += 1;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;

            default:
                int id = item.getItemId();
                // Ids 100 and up are the recent-topic entries added in onCreateOptionsMenu,
                // numbered in list order. Subtracting 100 gives the index in getLastTopics().
                if(id >= 100 && id < 200) {  // this is a list of the recent topics
                    String topic = ad.getLastTopics().get(id - 100);
                    ad.setTopic(topic);
                    Intent in = new Intent(this, NewIssue.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);

                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
        }
        return handled;
    }

    private void search(String query) {
        String UTF8 = "UTF-8";
        try {
            // Produces the base URL followed by "?cmd=searchtopics&asobject=1&term=" and the
            // form-encoded query. For example, "bike lane" is sent as "bike+lane".
            String url = String.format("%s?cmd=searchtopics&asobject=1&term=%s",
                                       ad.getBaseURL(), URLEncoder.encode(query, UTF8));
            ad.GOLog("TopicPicker: search: sending URL " + url);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The rows are cleared first, so a reply without a "results" array
                            // leaves the list empty. A result missing "label" or "description" is
                            // skipped. Search rows carry no "g".
                            topics.clear();
                            JSONArray results;
                            try { results = response.getJSONArray("results"); }
                            catch (Exception e) {
                                results = new JSONArray();
                            }
                            int num = results.length();
                            for(int i=0; i < num; i++) {
                                try {
                                    JSONObject row = results.getJSONObject(i);
                                    JSONObject nrow = new JSONObject();
                                    nrow.put("topic", row.getString("label"));
                                    nrow.put("d", row.getString("description"));
                                    topics.add(nrow);
                                } catch (Exception e) { }
                            }
                            // The adapter wraps the same topics list, so notifying it is enough to
                            // redraw with the new rows.
                            adapter.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ad.GOLog("TopicPicker: search: error:" +  error.toString() );
                        }
                    });
            // On error the failure is only logged and the current rows stay.
            ad.addToRequestQueue(jsObjRequest);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void onListItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {
            // Each adapter item is one of the JSONObjects in topics, carrying its name under
            // "topic".
            JSONObject curV = (JSONObject)parent.getItemAtPosition(position);
            ad.setTopic(curV.getString("topic"));
            Intent in = new Intent(this, NewIssue.class);
            startActivity(in);

        } catch (Exception e) { }
    }

    private class goAdapter extends ArrayAdapter {
        private final Context context;
        public goAdapter(Context context, int resource, List<JSONObject> items) {
            super(context, resource, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call, and convertView is not reused.
            View view = inflater.inflate(R.layout.topic_row, parent, false);

            // Get references to the elements in the UI
            JSONObject curV = (JSONObject)getItem(position);
            TextView topicView = (TextView) view.findViewById(R.id.firstLine);
            TextView descriptionView = (TextView) view.findViewById(R.id.secondLine);

            try {
                topicView.setText(curV.getString("topic"));
                // An empty description hides the second line. A missing "d" throws, which leaves
                // the second line as the layout defines it.
                if (curV.getString("d").equals("")) {
                    descriptionView.setVisibility(View.GONE);
                }
                else {
                    descriptionView.setText(curV.getString("d"));
                }
            } catch (Exception e) {}
            return view;
        }

    }
}
