/*
 * Checks the first screen with and without stored auth. Without auth, login shows with its header
 * collapsed, the splash hidden and the menu built from the navigation config, with the initial
 * view's icon tinted. With auth, the initial view home shows with its action button. In both cases
 * the first page hears it was reached from "init".
 */
package com.teltevex.rocketship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class RSStartTest extends RSAppTest {

    @Test
    public void startShowsLoginWithoutAuthAndInitialViewWithIt() {
        start();
        assertEquals("login", shownView());
        assertEquals("Login", title());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splashView).getVisibility());
        // login hides its header, which here means a height of zero.
        assertEquals(0, activity.findViewById(R.id.headerView).getLayoutParams().height);
        // On the first show the source view is "init", since no page came before.
        assertTrue(sent("login").get(0).contains("RS.willNavigateHereFromView(\"init\", {\"global\" : {"));
        // The did-navigate call is the last one login was sent.
        assertTrue(lastSent("login").contains("RS.didNavigateHereFromView(\"init\")"));

        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.menuContainer);
        assertEquals(2, menu.getChildCount());
        assertEquals("Home", ((TextView) menu.getChildAt(0).findViewById(R.id.navTitle)).getText().toString());
        assertEquals(tint("#FFC107"), ((ImageView) menu.getChildAt(0).findViewById(R.id.navImageView)).getColorFilter());
        // Only the initial view's menu icon is tinted; the others carry no filter at all.
        assertNull(((ImageView) menu.getChildAt(1).findViewById(R.id.navImageView)).getColorFilter());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.titleView)).getCurrentTextColor());

        startSignedIn();
        assertEquals("home", shownView());
        assertEquals("Home", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionButton).getVisibility());
        // With no page passing flash data on the first show, flash is sent as null after the auth.
        assertTrue(sent("home").get(0).contains("\"auth\" : " + AUTH + ",\"flash\" : null}"));
    }
}
