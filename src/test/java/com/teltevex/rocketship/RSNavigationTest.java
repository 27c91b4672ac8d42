/*
 * Drives navigation the way pages and the user would and checks the result through the fragment
 * manager, header and menu. A navigation starts with a flashDataForNextView call to the current
 * page, and the test's answer supplies the flash. The target page then gets
 * willNavigateHereFromView with the globals, auth and flash, followed by didNavigateHereFromView.
 * Push adds a back stack entry, while menu and navigateTo make a new root.
 */
package com.teltevex.rocketship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RSNavigationTest extends RSAppTest {

    private int leftMargin(int id) {
        // Menu position is read from RelativeLayout left margins; a view laid out in another
        // parent would throw ClassCastException here.
        return ((RelativeLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).leftMargin;
    }

    private void clickMenuButton() {
        activity.findViewById(R.id.menuButton).performClick();
        // Lets work delayed by up to 500 ms run, which the margin checks after each click depend
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private int headerColor() {
        // Assumes the header background is a plain ColorDrawable.
        return ((ColorDrawable) activity.findViewById(R.id.headerView).getBackground()).getColor();
    }

    @Test
    public void menuButtonSlidesMenuOpenAndClosed() {
        start();
        int width = activity.findViewById(R.id.menuView).getWidth();
        assertTrue(width > 0);
        // Closed: the menu sits its full width left of the screen edge.
        assertEquals(-width, leftMargin(R.id.menuView));
        clickMenuButton();
        assertEquals(0, leftMargin(R.id.menuView));
        // Open: the main content is pushed right by exactly the menu width.
        assertEquals(width, leftMargin(R.id.mainContent));
        clickMenuButton();
        assertEquals(-width, leftMargin(R.id.menuView));
        assertEquals(0, leftMargin(R.id.mainContent));
    }

    @Test
    public void menuItemNavigatesToItsViewAndTintsIt() {
        startSignedIn();
        clickMenuButton();
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.menuContainer);
        // Child 1 is the second navigation entry, which the config points at details.
        menu.getChildAt(1).performClick();
        assertTrue(lastSent("home").contains("RS.flashDataForNextView(\"details\")"));
        answer("{\"from\":\"home\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The 500 ms idle above lets the menu navigation finish before the shown view is read.
        assertEquals("details", shownView());
        assertEquals("Details", title());
        // Menu navigation replaces the root, so, unlike a push, nothing goes on the back stack.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals(tint("#B0BEC5"), ((ImageView) menu.getChildAt(0).findViewById(R.id.navImageView)).getColorFilter());
        assertEquals(tint("#FFC107"), ((ImageView) menu.getChildAt(1).findViewById(R.id.navImageView)).getColorFilter());
        // Choosing an item slides the menu closed again.
        assertTrue(leftMargin(R.id.menuView) < 0);
    }

    @Test
    public void pushNavigationSlidesViewInWithTransferData() {
        startSignedIn();
        // Equals home's configured header colour; it changes to the details colour after the push.
        assertEquals(0xFF3F51B5, headerColor());
        click("home", "app://pushNavigation?viewID=details");
        assertTrue(lastSent("home").contains("RS.flashDataForNextView(\"details\")"));
        answer("{\"from\":\"home\"}");
        assertEquals("details", shownView());
        assertEquals("Details", title());
        assertEquals(0xFF263238, headerColor());
        // A push leaves exactly one back stack entry.
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        String willNavigate = sent("details").get(0);
        // The first call details receives carries the globals, including version, then auth, then
        // the answer given above as flash.
        assertTrue(willNavigate, willNavigate.contains("RS.willNavigateHereFromView(\"home\", {\"global\" : {"));
        assertTrue(willNavigate, willNavigate.contains("\"version\":\"1.0\""));
        // The flash is the answered JSON passed through verbatim.
        assertTrue(willNavigate, willNavigate.contains("\"auth\" : " + AUTH + ",\"flash\" : {\"from\":\"home\"}}"));
        assertTrue(lastSent("details").contains("RS.didNavigateHereFromView(\"home\")"));
    }

    @Test
    public void navigateToFromPushedViewMakesNewRoot() {
        startSignedIn();
        pushDetails();
        click("details", "app://navigateTo?viewID=login");
        assertTrue(lastSent("details").contains("RS.flashDataForNextView(\"login\")"));
        answer("{\"from\":\"details\"}");
        assertEquals("login", shownView());
        assertEquals("Login", title());
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        // The previous root is hidden, not removed.
        assertTrue(activity.getFragmentManager().findFragmentByTag("home").isHidden());
        // The flash for login comes from the answer to details, the page that started the
        // navigation.
        assertTrue(willNavigateSent("login").contains("\"flash\" : {\"from\":\"details\"}"));
    }

    @Test
    public void backReturnsOneViewAndAtRootAsksToExit() {
        startSignedIn();
        pushDetails();
        click("details", "app://popNavigation");
        assertTrue(lastSent("details").contains("RS.flashDataForNextView(\"home\")"));
        answer("{\"from\":\"details\"}");
        assertEquals("home", shownView());
        assertEquals("Home", title());
        // home learns it was reached from details.
        assertTrue(willNavigateSent("home").contains("RS.willNavigateHereFromView(\"details\""));

        pushDetails();
        activity.onBackPressed();
        // Back from a pushed view also asks the page for flash data, so it must be answered before
        // the pop completes.
        answer(null);
        assertEquals("home", shownView());
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());

        // At the root, back shows a confirmation, and confirming finishes the activity.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(exit).getMessage());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RSLauncher.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionButtonPushesOrShares() {
        startSignedIn();
        // home's action button pushes details, as the config sets it.
        activity.findViewById(R.id.actionButton).performClick();
        assertTrue(lastSent("home").contains("RS.flashDataForNextView(\"details\")"));
        answer(null);
        assertEquals("details", shownView());

        activity.findViewById(R.id.actionButton).performClick();
        assertTrue(lastSent("details").contains("RS.shareInfo()"));
        // For share, the answer's message becomes the shared text inside a chooser intent.
        answer("{\"message\":\"Have a look\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Have a look", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
