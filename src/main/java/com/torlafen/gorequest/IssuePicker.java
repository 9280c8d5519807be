/*
 * Shows the list of topic groups and sends the user on to TopicPicker for the group they choose.
 * If the app has no topic groups, it starts TopicPicker straight away with its result forwarded,
 * and finishes. If a topic is already set, it opens TopicPicker for that topic's group on top of
 * this list, so Back lands on the group list. The options menu holds a search view, which is wired
 * to TopicPicker's searchable setup, and one entry per recent topic. Picking a recent topic sets
 * it and opens NewIssue.
 */
package com.torlafen.gorequest;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

public class IssuePicker extends AppCompatActivity {
    private GORequestApp ad;
    private ListView topicView;
    private CheckBox rememberCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = (GORequestApp)getApplication();
        // With FLAG_ACTIVITY_FORWARD_RESULT, any result TopicPicker sets goes back to whoever
        // started this activity, because this activity finishes at once.
        if( ! ad.hasTopicGroups()) {  // There are no topic groups -- display topic list and finish
            Intent in = new Intent(this, TopicPicker.class);
            in.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(in);
            this.finish();
        } else {
            if( ad.getTopic().length() > 0) { // They already selected an issue from this site, default to that group
                try {

                    // The topic's entry in getAllTopics() stores its group number as a string
                    // under "g". It is parsed to an int because TopicPicker reads "group" as an
                    // int extra. If the topic has no entry or the value is not numeric, the
                    // exception is swallowed and only the group list is shown.
                    int curGroup = Integer.parseInt(ad.getAllTopics().getJSONObject(ad.getTopic()).getString("g"));
                    Intent in = new Intent(this, TopicPicker.class);
                    in.putExtra("group", curGroup);
                    startActivity(in);

                } catch (Exception e) { }
            }

            // The group list is built even when TopicPicker was just started above, so it sits
            // underneath it in the back stack.
            setContentView(R.layout.pick_group);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);

            ListView topicView = (ListView) findViewById(R.id.list);
            String[] items = ad.getAllGroups();
            topicView.setAdapter(new goAdapter(this, R.layout.topicgroup_row, items));
            // Marks and scrolls to the row given by ad.getTopicRow().
            topicView.setItemChecked(ad.getTopicRow(), true);  // the group
            topicView.setSelection(ad.getTopicRow());
            topicView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Passes null for the list because onListItemClick uses only the position.
                    onListItemClick(null, view, position, id);
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topic_menu, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchViewAction = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(new ComponentName(this, TopicPicker.class));

        searchViewAction.setSearchableInfo(searchableInfo);
        searchViewAction.setIconifiedByDefault(true);
        ArrayList<String> lastTopics = ad.getLastTopics();
        // Recent topics get menu ids 100, 101, and so on, in list order. onOptionsItemSelected
        // subtracts 100 to find the topic again. For example, the third recent topic gets id 102,
        // which maps to index 2.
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
                // Ids in this range are the recent-topic entries added in onCreateOptionsMenu. The
                // lookup assumes getLastTopics() keeps the same order as when the menu was built.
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

    public void onListItemClick(ListView parent, View v, int position, long id) {
        try {


            // The group index doubles as the "group" extra. A position outside getAllGroups()
            // throws here, and then nothing is started.
            String s = ad.getAllGroups()[position];

            Intent in = new Intent(this, TopicPicker.class);
            in.putExtra("group", position);
            startActivity(in);


        } catch (Exception e) { }

    }

    private class goAdapter extends ArrayAdapter {
        public goAdapter(Context context, int resource, String[] items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            return view;
        }

    }
}
