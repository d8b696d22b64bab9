/*
 * Shows the bundled help page: after the base activity's setup, it inflates the help layout and
 * loads a local HTML asset into that layout's web view.
 */
package com.garmevia.seen.maker;

import android.os.Bundle;
import android.webkit.WebView;

import com.garmevia.seen.R;

public class MakerHelpActivity extends MakerActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker_help);

        webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/maker_help/index.html");
    }
}
