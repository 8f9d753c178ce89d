/*
 * Shows a web page inside a toolbar screen, with an optional pair of privacy accept and reject
 * buttons. The start methods put the URL, the title and the button flag into the intent, and
 * onCreate reads them back to set the toolbar title, load the page and show or hide the buttons.
 * An analytics event is logged on each create.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.cyletix.vula.R;
import com.cyletix.vula.analytics.GenericAnalytics;

/**
 * Activity to display a web page.
 * If the start method with "showButtons" is used, then the activity will show the privacy
 * accept/reject
 * buttons and return RESULT_OK for accept and RESULT_CANCELED for reject.
 */
public class WebActivity extends BaseActivity {

    /**
     * Request code used by the result-returning start method. Callers compare against it in
     * onActivityResult.
     */
    public static final int RC_WEB_ACTIVITY = 2353;

    public static final String EXTRA_WEB_URI = "EXTRA_WEB_URI";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_SHOW_BUTTONS = "EXTRA_SHOW_BUTTONS";

    /**
     * Fire-and-forget launch: the buttons are always hidden and no result is expected.
     */
    public static void start(Activity activity, String uri, String title) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(EXTRA_WEB_URI, uri);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SHOW_BUTTONS, false);
        activity.startActivity(intent);
    }

    /**
     * Launches for a result under RC_WEB_ACTIVITY, so the caller receives the accept or reject
     * choice even when the buttons are hidden.
     */
    public static void start(
            Activity activity, String uri, String title, boolean showAcceptButtons) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(EXTRA_WEB_URI, uri);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SHOW_BUTTONS, showAcceptButtons);
        activity.startActivityForResult(intent, RC_WEB_ACTIVITY);
    }

    public void acceptButtonPressed(View view) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Pairs with the slide-in animation in onCreate, so every exit, including accept and reject,
     * slides back out.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        String title = intent.getStringExtra(WebActivity.EXTRA_TITLE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        String webUrl = getIntent().getStringExtra(EXTRA_WEB_URI);
        WebView web = findViewById(R.id.webview);
        web.loadUrl(webUrl);

        // Defaults to false, so an intent without the extra hides the button layout.
        boolean showButtons = getIntent().getBooleanExtra(EXTRA_SHOW_BUTTONS, false);
        findViewById(R.id.button_layout).setVisibility(showButtons ? View.VISIBLE : View.GONE);
        findViewById(R.id.accept_button)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                acceptButtonPressed(view);
                            }
                        });
        findViewById(R.id.reject_button)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                rejectButtonPressed(view);
                            }
                        });
        // Logged on every onCreate, whatever page is loaded.
        GenericAnalytics.logEvent("evHBPatientPrivacyPageEnter");
    }

    public void rejectButtonPressed(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
