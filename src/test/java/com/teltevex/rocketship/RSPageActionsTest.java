package com.teltevex.rocketship;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class RSPageActionsTest extends RSAppTest {

    private Intent startedChooser() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Consumes the next started intent, so each call checks a different started activity.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private ShadowLocationManager gps(boolean enabled) {
        LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        // Only the GPS provider is switched; the tests depend on whether it is on.
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        return shadow;
    }

    @Test
    public void setAuthStoresItAndRemoveAuthRemovesIt() {
        start();
        // The auth parameter is the URL-encoded form of AUTH, and the assertion requires the app
        // to decode it before storing.
        click("login", "app://setAuth?auth=%7B%22user%22%3A%22guest%22%7D");
        assertEquals(AUTH, activity.getAuth());
        // A fresh launch sees the stored auth and opens home, so the auth persists across starts.
        start();
        assertEquals("home", shownView());
        assertTrue(sent("home").get(0).contains("\"auth\" : " + AUTH));
        click("home", "app://removeAuth");
        assertNull(activity.getAuth());
        // After removeAuth, a relaunch falls back to login.
        start();
        assertEquals("login", shownView());
    }

    @Test
    public void alertShowsDialog() {
        startSignedIn();
        click("home", "app://alert?title=Hello&message=From%20the%20home%20page");
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Hello", alert.getTitle().toString());
        assertEquals("From the home page", alert.getMessage().toString());
    }

    @Test
    public void getLocationSendsOneFixToPageAndGlobals() {
        startSignedIn();
        ShadowLocationManager gps = gps(true);
        click("home", "app://getLocation");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        RSLauncher.idle();
        // The fix is sent as two strings with six decimals, for example 52.5 becomes '52.500000'.
        assertTrue(lastSent("home"), lastSent("home").contains("window.RS.gotLocation('52.500000','13.250000');"));
        // The same fix is also stored as the global coordinates, "lat,lon", and shows up in the
        // next transfer data.
        assertTrue(pushDetails().contains("\"coordinates\":\"52.500000,13.250000\""));
    }

    @Test
    public void getLocationWithCommaDecimalLocaleKeepsPoints() {
        Locale.setDefault(Locale.GERMANY);
        // Under this locale, default number formatting uses decimal commas; the shared test still
        // requires points.
        getLocationSendsOneFixToPageAndGlobals();
    }

    @Test
    public void getLocationWithGpsOffShowsLocationError() {
        startSignedIn();
        gps(false);
        click("home", "app://getLocation");
        // With GPS off, a getLocation click gives an alert titled Location Error instead of a fix.
        assertEquals("Location Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void mailtoOpensEmailChooser() {
        startSignedIn();
        // The Subject and Body query keys become the email's subject and text extras.
        click("details", "mailto:team@example.com?Subject=Hello%20team&Body=Sent%20from%20the%20app");
        Intent email = startedChooser();
        assertArrayEquals(new String[]{"team@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello team", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sent from the app", email.getStringExtra(Intent.EXTRA_TEXT));
        // Without a CSV parameter, nothing is attached.
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void mailtoWithCsvAttachesReport() throws Exception {
        startSignedIn();
        // The CSV parameter is decoded, written to reports/report.csv in the cache directory and
        // attached through a content URI.
        click("details", "mailto:team@example.com?Subject=Report&Body=Attached&CSV=name%2Cvalue%0Aa%2C1");
        Intent email = startedChooser();
        assertEquals("Report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        File report = new File(activity.getCacheDir(), "reports/report.csv");
        assertEquals("name,value\na,1", new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.teltevex.fileprovider/reports/report.csv", attached.toString());
    }

    @Test
    public void rateDialogShowsOnceLaunchesAndDaysAreReached() {
        for (int launch = 1; launch <= 5; launch++) {
            start();
            // The first five launches show no dialog.
            assertNull(ShadowDialog.getLatestDialog());
        }
        // AppRate counts launches in its own preferences file; the count is now 5.
        assertEquals(5, activity.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0));
        // three days pass since the install
        activity.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit();
        // With five launches counted and an install date three days back, the sixth launch shows
        // the prompt.
        start();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
    }

    @Test
    public void globalsReachTransferData() {
        startSignedIn();
        activity.setGlobal("theme", "dark");
        activity.setGlobal("draft", "1");
        // A removed global must be absent from the transfer data, not sent as null.
        activity.removeGlobal("draft");
        String willNavigate = pushDetails();
        assertTrue(willNavigate, willNavigate.contains("\"theme\":\"dark\""));
        assertTrue(willNavigate, willNavigate.contains("\"version\":\"1.0\""));
        // version and build come from the app itself, next to the globals set here.
        assertTrue(willNavigate, willNavigate.contains("\"build\":\"1\""));
        assertFalse(willNavigate, willNavigate.contains("draft"));
    }
}
