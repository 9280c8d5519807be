package com.torlafen.gorequest;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the "URL" extra in a WebView with the "topic" extra as title. A "curId" naming a stored
 * issue (0 for none) clears that issue's changed mark. When the topic is one of the site's
 * topics, the New Issue item sets it and returns result code 1, which MainGORequest answers by
 * opening NewIssue.
 */
public class ViewIssue extends AppCompatActivity {
    private GORequestApp ad;
    private String topic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = (GORequestApp) getApplication();
        setContentView(R.layout.view_issue);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        topic = getIntent().getStringExtra("topic");
        if (topic == null) {
            topic = "";
        }
        setTitle(topic);
        // The notification's "notify" case puts an int 0 here, which reads as the default 0.
        long curId = getIntent().getLongExtra("curId", 0);
        if (curId != 0) {
            ExistingIssues issues = new ExistingIssues(this);
            issues.clearStatus(curId);
            issues.close();
        }

        WebView browser = (WebView) findViewById(R.id.issueWebView);
        browser.loadUrl(getIntent().getStringExtra("URL"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_issue, menu);
        menu.findItem(R.id.NEW_ISSUE_ID).setVisible(topic.length() > 0 && ad.getAllTopics() != null && ad.getAllTopics().has(topic));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.NEW_ISSUE_ID:
                ad.setTopic(topic);
                setResult(1);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
