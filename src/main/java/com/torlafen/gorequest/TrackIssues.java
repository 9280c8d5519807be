/*
 * Shows the stored issues through a CursorAdapter whose rows bind each column through
 * ExistingIssues' getters. The activity owns both the helper and the adapter's cursor: the helper
 * is opened in onCreate and closed in onDestroy. The adapter starts with no cursor, and every
 * fresh cursor comes from helper.getAll() through changeCursor, on resume and after a delete. A
 * row's id, URL and topic are passed to ViewIssue as extras.
 */
package com.torlafen.gorequest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the issues this device submitted, newest first, from ExistingIssues. A tap opens the
 * issue in ViewIssue; a long press offers to delete it. The list is read again on every resume.
 */
public class TrackIssues extends AppCompatActivity {
    private ExistingIssues helper;
    private IssueAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_issues);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Track Issues");

        helper = new ExistingIssues(this);
        // The adapter begins empty; onResume, which runs after onCreate, supplies its first
        // cursor.
        adapter = new IssueAdapter(this);
        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.trackEmpty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) adapter.getItem(position);
                Intent in = new Intent(TrackIssues.this, ViewIssue.class);
                // ViewIssue clears the changed mark for this id, and onResume re-reads the list on
                // return, so the mark is gone from the row.
                in.putExtra("curId", helper.getId(c));
                in.putExtra("URL", helper.getURL(c));
                in.putExtra("topic", helper.getTopic(c));
                startActivity(in);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is read now, while the cursor still points at the pressed row, because
                // the dialog's click comes later.
                final long rowId = helper.getId((Cursor) adapter.getItem(position));
                new AlertDialog.Builder(TrackIssues.this).setTitle("Delete Issue")
                        .setMessage("Delete this issue from the list?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                helper.delete(rowId);
                                // Re-reads straight away so the deleted row disappears without
                                // waiting for a resume; changeCursor also closes the old cursor.
                                adapter.changeCursor(helper.getAll());
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
                // Returning true consumes the long press, so the item click does not also open the
                // issue.
                return true;
            }
        });
    }

    /**
     * Reads the list again, so statuses changed while this screen was hidden (and marks cleared
     * by ViewIssue) show.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.changeCursor(helper.getAll());
    }

    @Override
    public void onDestroy() {
        // The cursor is closed before the helper's database is closed underneath it.
        adapter.changeCursor(null);
        helper.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class IssueAdapter extends CursorAdapter {
        IssueAdapter(Context context) {
            // No cursor and no flags: the adapter never requeries on its own, so new data shows
            // only through changeCursor.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.track_issue_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            ((TextView) view.findViewById(R.id.trackTopic)).setText(helper.getTopic(c));
            ((TextView) view.findViewById(R.id.trackDate)).setText(helper.getIssueDate(c));
            ((TextView) view.findViewById(R.id.trackLocation)).setText(helper.getLocation(c));
            ((TextView) view.findViewById(R.id.trackStatus)).setText("Status: " + helper.getStatus(c));
            // The changed mark shows only when the flag is exactly 1; any other value hides it.
            view.findViewById(R.id.trackChanged).setVisibility(helper.getStatusChanged(c) == 1 ? View.VISIBLE : View.GONE);
            // NewIssue saved the thumbnail as a PNG in the app's files; no photo leaves the name empty.
            ImageView thumb = (ImageView) view.findViewById(R.id.trackThumbnail);
            String thumbnail = helper.getThumbnailLocation(c);
            if (thumbnail == null || thumbnail.length() == 0) {
                thumb.setImageDrawable(null);
            } else {
                // getFileStreamPath resolves the name inside the app's files directory; decodeFile
                // returns null for a missing or unreadable file, which leaves the image empty.
                thumb.setImageBitmap(BitmapFactory.decodeFile(getFileStreamPath(thumbnail).getPath()));
            }
        }
    }
}
