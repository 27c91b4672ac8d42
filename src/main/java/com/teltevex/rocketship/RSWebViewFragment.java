/*
 * Hosts an externally created WebView inside the inflated fragment_web layout, so the same WebView
 * and its loaded page can survive fragment recreation.
 */
package com.teltevex.rocketship;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class RSWebViewFragment extends Fragment {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The webView field must be assigned before the fragment is shown. A View can have only
        // one parent, so it is detached from any earlier container before being added again.
        if(this.webView.getParent() != null) {
            ((ViewGroup)this.webView.getParent()).removeView(this.webView);
        }

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_web, container, false);
        // Width and height MATCH_PARENT with weight 1 make the WebView fill the LinearLayout.
        LinearLayout.LayoutParams webLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        this.webView.setLayoutParams(webLayout);
        view.addView(this.webView);

        return view;
    }

}
