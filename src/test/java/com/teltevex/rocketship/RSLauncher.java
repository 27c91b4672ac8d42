/*
 * Holds the start-up and lookup helpers the tests share. launch builds and sets up RSMainActivity
 * and reports every page in its private preloadedViews map finished. It then drains the main
 * looper, so the app's reaction to those pages has run by the time launch returns. pages reads
 * that map by reflection, keyed by view ID.
 */
package com.teltevex.rocketship;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here: mvn test -Dtest=RSLauncher
 * It does the host's part only: starts RSMainActivity and, as a WebView does once a page has loaded,
 * reports each preloaded page finished through its WebViewClient. The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class RSLauncher {

    static RSMainActivity launch() {
        RSMainActivity activity = Robolectric.buildActivity(RSMainActivity.class).setup().get();
        for (WebView page : pages(activity).values()) {
            // Every page is reported finished with the same asset folder URL, not with its own
            // file.
            shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/www/");
        }
        // Without this, work the activity posts in reaction to the finished pages would still be
        // queued when the tests assert.
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    static Map<String, WebView> pages(RSMainActivity activity) {
        try {
            Field field = RSMainActivity.class.getDeclaredField("preloadedViews");
            field.setAccessible(true);
            return (Map<String, WebView>) field.get(activity);
        } catch (ReflectiveOperationException e) {
            // A renamed or retyped field fails the test as an assertion error rather than a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String shownView(RSMainActivity activity) {
        // The shown view is the tag of whichever fragment sits in contentContainer; with no
        // fragment there, this throws NullPointerException.
        return activity.getFragmentManager().findFragmentById(R.id.contentContainer).getTag();
    }

    @Test
    public void start() {
        RSMainActivity activity = launch();
        TextView title = (TextView) activity.findViewById(R.id.titleView);
        System.out.println("view shown: " + shownView(activity) + ", header title: " + title.getText());
    }
}
