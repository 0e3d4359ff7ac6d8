/*
 * Wires a WebBrowserActivity to its layout through a ButterKnife.Finder. inject looks up the
 * loading progress bar and the web view and stores them in the activity's fields. It also attaches
 * click listeners to the back, forward and refresh views, and each listener calls the matching
 * activity method. reset clears the two view fields.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class WebBrowserActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final WebBrowserActivity target, Object source) {
        View view;
        // The third argument only names the binding target, for the error findRequiredView raises
        // when the view is missing.
        view = finder.findRequiredView(source, R.id.progress, "field 'mWebLoadingProgressBar'");
        target.mWebLoadingProgressBar = (ProgressBar) view;
        view = finder.findRequiredView(source, R.id.test_web, "field 'mWebView'");
        target.mWebView = (WebView) view;
        view = finder.findRequiredView(source, R.id.web_back, "method 'onWebBackBtnClicked'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onWebBackBtnClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.web_forward, "method 'onWebForwardBtnClicked'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onWebForwardBtnClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.web_refresh, "method 'onWebRefreshBtnClicked'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onWebRefreshBtnClicked();
                    }
                });
    }

    /**
     * Only the two fields are nulled; the click listeners set by inject stay attached to their
     * views.
     */
    public static void reset(WebBrowserActivity target) {
        target.mWebLoadingProgressBar = null;
        target.mWebView = null;
    }
}
