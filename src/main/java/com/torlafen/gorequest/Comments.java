package com.torlafen.gorequest;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Edits the issue description held in GORequestApp; the text is loaded on create and written back
 * on pause.
 */
public class Comments extends AppCompatActivity {
    private EditText commentField;
    private TextView messageField;
    private GORequestApp ad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = ((GORequestApp) getApplication());

        setContentView(R.layout.comments);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Comments");
        commentField =  (EditText) findViewById(R.id.commentField);
        commentField.setText(ad.getDescription());
        messageField = (TextView) findViewById(R.id.commentMessage);
        ad.setBorderColor(commentField);
    }

    /**
     * Called after onCreate() or when the current activity is visible again.
     * Shows the message label only when there is both a label and some comment text.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The label comes from the site's "Message" field configuration and may be empty.
        String msg = ad.getAdditionalFieldLabel("Message");
        // The label text is only refreshed while there is comment text; otherwise the previous
        // text is kept but hidden below.
        if (commentField.getText().length() > 0) {
            messageField.setText(msg);
        }
        if (msg.length() == 0 || commentField.getText().length() == 0 ) {
            messageField.setVisibility(View.GONE);
        } else {
            messageField.setVisibility(View.VISIBLE);
        }
        // The same label doubles as the hint, so an empty comment field still shows it.
        commentField.setHint(msg);
    }

    /**
     * Called when activity is no longer the focus.
     * If activity destroyed by OS, then instance values would be lost.  So need to save here.
     */
    @Override
    public void onPause() {
        ad.setDescription(commentField.getText().toString());
        super.onPause();
    }
}
