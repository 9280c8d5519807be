/*
 * Screen for editing the reporter's name, email and phone, whose values live in the shared
 * application object rather than in the activity. onCreate fills the fields from the stored
 * values. onResume rebuilds the hints each time the screen becomes visible, so the required
 * markers follow the current field rules. onPause writes all three fields back, so edits survive
 * leaving the screen.
 */
package com.torlafen.gorequest;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class Contact extends AppCompatActivity {
    private EditText nameField, emailField, phoneField;
    private TextView reqText;
    private GORequestApp ad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = ((GORequestApp) getApplication());

        setContentView(R.layout.contact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Contact Information");
        nameField =  (EditText) findViewById(R.id.nameField);
        emailField =  (EditText) findViewById(R.id.emailField);
        phoneField =  (EditText) findViewById(R.id.phoneField);
        reqText = (TextView) findViewById(R.id.reqfld);
        nameField.setText(ad.getLastName());
        emailField.setText(ad.getLastEmail());
        phoneField.setText(ad.getLastPhone());
        ad.setBorderColor(nameField);
        ad.setBorderColor(emailField);
    }

    /**
     * Called after onCreate() or when the current activity is visible again.
     * Marks required fields in the hints and shows the required-field note if any exist.
     */
    @Override
    public void onResume() {
        super.onResume();
        // hasReq records whether any of the three fields is required, so the note is shown once if
        // at least one hint carries the asterisk.
        boolean hasReq = false;
        StringBuilder curStr = new StringBuilder("Your name");
        // The single name field stands for both FirstName and LastName, so it is marked required
        // when either one is.
        if (ad.getAdditionalFieldRequired("FirstName") || ad.getAdditionalFieldRequired("LastName")) {
            curStr.append(" *");
            hasReq = true;
        }
        nameField.setHint(curStr.toString());
        curStr = new StringBuilder("Email address for notifications");
        if (ad.getAdditionalFieldRequired("Email")) {
            curStr.append(" *");
            hasReq = true;
        }
        emailField.setHint(curStr.toString());
        curStr = new StringBuilder("Phone # if we need to contact you");
        // Each hint is built afresh from its base text on every resume, so the asterisk is never
        // appended twice.
        if (ad.getAdditionalFieldRequired("Phone")) {
            curStr.append(" *");
            hasReq = true;
        }
        phoneField.setHint(curStr.toString());

        reqText.setVisibility(hasReq ? View.VISIBLE : View.GONE);
    }

    /**
     * Called when activity is no longer the focus.
     * If activity destroyed by OS, then instance values would be lost.  So need to save here.
     */
    @Override
    public void onPause() {
        ad.setLastName(nameField.getText().toString());
        ad.setLastEmail(emailField.getText().toString());
        String phone = phoneField.getText().toString();
        ad.setLastPhone(phone);
        super.onPause();
    }
}
