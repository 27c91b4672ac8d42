/*
 * Base for the Robolectric tests. Each test starts the app through RSLauncher and then plays the
 * part of its web pages: it feeds link clicks to a page's WebViewClient and answers to the MyJS
 * interface. It reads back every URL the app loaded into a page through the RecordingWebView
 * shadow. start() must run before page, sent, click, answer, title or shownView, since they all
 * read the activity field it sets.
 */
package com.teltevex.rocketship;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import hotchemi.android.rate.AppRate;

/** Starts the app as RSLauncher does and acts as its pages: clicks their links, answers MyJS, reads what they were sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RSAppTest.RecordingWebView.class)
public abstract class RSAppTest {

    /**
     * The auth JSON used to sign in; tests compare the transfer data the pages receive against
     * this exact text.
     */
    static final String AUTH = "{\"user\":\"guest\"}";

    /** Keeps every URL a WebView is told to load: the window.RS calls the app makes. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Kept in call order, so the last entry is the most recent call; each shadowed WebView has
         * its own list, reached through Shadow.extract.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Passes the call on so the base shadow behaves as it would without this override.
            super.loadUrl(url);
        }
    }

    RSMainActivity activity;

    @Before
    public void forgetRatingsOfEarlierTests() throws ReflectiveOperationException {
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // The field is static (it is set with a null target), so clearing it makes the next launch
        // build a fresh AppRate instead of reusing the previous test's.
        singleton.set(null, null);
    }

    RSMainActivity start() {
        activity = RSLauncher.launch();
        return activity;
    }

    RSMainActivity startSignedIn() {
        // The first launch only stores the auth; launching again makes the new activity start with
        // it and open on the signed-in view, and that second activity is returned.
        start().setAuth(AUTH);
        return start();
    }

    WebView page(String viewID) {
        return RSLauncher.pages(activity).get(viewID);
    }

    List<String> sent(String viewID) {
        return ((RecordingWebView) Shadow.extract(page(viewID))).loaded;
    }

    String lastSent(String viewID) {
        List<String> loaded = sent(viewID);
        // Throws IndexOutOfBoundsException if the page was sent nothing yet.
        return loaded.get(loaded.size() - 1);
    }

    /** the RS.willNavigateHereFromView call a page was sent, just before RS.didNavigateHereFromView */
    String willNavigateSent(String viewID) {
        List<String> loaded = sent(viewID);
        // Second to last, because the did-navigate call directly follows it.
        return loaded.get(loaded.size() - 2);
    }

    /** a link clicked in the page */
    void click(String viewID, String url) {
        shadowOf(page(viewID)).getWebViewClient().shouldOverrideUrlLoading(page(viewID), url);
        // Runs queued main-looper work so the effects of the click are in place before the test
        // asserts.
        RSLauncher.idle();
    }

    /** the page's script answering the call the app made, through window.MyJS.jsCallback */
    void answer(String value) {
        ((RSMainActivity.MyJavaScriptInterface) shadowOf(page("home")).getJavascriptInterface("MyJS")).jsCallback(value);
        // The answer always goes through the home page's MyJS interface, whichever page the app
        // actually called.
        RSLauncher.idle();
    }

    /** pushes details from home; returns the willNavigateHereFromView call that details was sent */
    String pushDetails() {
        click("home", "app://pushNavigation?viewID=details");
        // A null answer means home hands details no flash data.
        answer(null);
        return willNavigateSent("details");
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.titleView)).getText().toString();
    }

    static PorterDuffColorFilter tint(String color) {
        // Builds the filter a tinted menu icon is expected to carry; equality checks compare both
        // the colour and the SRC_ATOP mode.
        return new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    String shownView() {
        return RSLauncher.shownView(activity);
    }
}
