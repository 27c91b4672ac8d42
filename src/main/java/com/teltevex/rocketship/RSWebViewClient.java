/*
 * Intercepts every URL a WebView tries to load and turns custom schemes into native calls. For
 * app: URLs, the host names an action and the query parameters its arguments, and performAction
 * routes them to the assigned delegates. For mailto: URLs, the address and query pairs are parsed
 * and handed to the mail delegate. The rsView and delegate fields must be set before pages load,
 * because the handlers use them.
 */
package com.teltevex.rocketship;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Set;

public class RSWebViewClient extends WebViewClient {

    /**
     * Supplied through the constructor and used only for the getLocation action.
     */
    private RSLocationManager locationManager;
    public Context context;
    public RSConfig.View rsView;
    /**
     * Public fields are assigned by the owner after construction; the client never creates them.
     */
    public RSInterface.RSNavigationDelegate navigationDelegate;
    public RSInterface.RSAuthDelegate authDelegate;
    public RSInterface.RSPreloaderDelegate preloaderDelegate;
    public RSInterface.RSLocationRequestDelegate locationRequestDelegate;
    public RSInterface.RSSendMailDelegate sendMailDelegate;

    public RSWebViewClient(RSLocationManager locationManager)  {
        super();
        this.locationManager = locationManager;
    }

    // Main Override
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("WEBVIEW", "Webview loading: " + url);
        // Returning true below means the WebView never navigates on its own through this method,
        // even for http URLs; only app: and mailto: have any effect.
        Uri uri = Uri.parse(url);

        // App Actions
        if(uri.getScheme().equals("app")) {
            HashMap<String,String> params = new HashMap<>();
            Set<String> parameterNames = uri.getQueryParameterNames();
            for (String key : parameterNames) {
                params.put(key, uri.getQueryParameter(key));
            }
            performAction(uri.getHost(), params);
        }

        // Email
        if(uri.getScheme().equals("mailto")) {
            HashMap<String,String> params = new HashMap<>();
            String to = uri.getHost();
            String[] fullPathsSplit = url.split("\\?");
            String[] toArray = fullPathsSplit[0].split(":");

            if (toArray.length > 1) {
                to = toArray[1];
            }

            if (fullPathsSplit.length > 1) {
                String[] paramsArray = fullPathsSplit[1].split("&");
                for (String s : paramsArray) {
                    String[] pair = s.split("=");
                    // A pair with no "=" is stored with an empty value, so "CSV" alone still
                    // selects the CSV path.
                    params.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
            }

            if (sendMailDelegate != null) {
                if(params.keySet().contains("CSV")) {
                    sendMailDelegate.sendEmailCSV(to, params);
                } else {
                    sendMailDelegate.sendEmail(to, params);
                }
            }

        }

        return true;
    }

    /**
     * Each finished page load reports this client's view id as preloaded.
     */
    public void onPageFinished(WebView view, String url) {
        Log.d("PreloadFinish", this.rsView.id);
        preloaderDelegate.viewFinishedPreloading(this.rsView.id);
    }


    // Action Dispatcher
    private void performAction(String action, HashMap<String, String> params) {
        Log.d("WebAction", action + " " + params.toString());

        // Unknown action names fall through to default and are silently ignored.
        switch (action) {
            case "pushNavigation":
                navigationDelegate.pushNavToViewID(params.get("viewID"), this.rsView.id);
                break;
            case "navigateTo":
                navigationDelegate.navigateToViewID(params.get("viewID"), this.rsView.id);
                break;
            case "popNavigation":
                navigationDelegate.popNav();
                break;
            case "setAuth":
                authDelegate.setAuth(params.get("auth"));
                break;
            case "removeAuth":
                authDelegate.removeAuth();
                break;
            case "alert":
                // The alert is skipped when no context is assigned, and its title and message come
                // straight from the URL parameters.
                if (this.context != null) {
                    new AlertDialog.Builder(this.context)
                            .setTitle(params.get("title"))
                            .setMessage(params.get("message"))
                            .setPositiveButton("OK", null)
                            .show();
                }
                break;
            case "getLocation":
                // The request is asynchronous: the delegate gets the fix later, or a dialog tells
                // the user location access is needed when GPS is disabled.
                locationManager.getLocation(new RSLocationManager.RSLocationCallback() {
                    @Override
                    public void location(Location location) {
                        locationRequestDelegate.sendLocation(location);
                    }
                    @Override
                    public void error() {
                        new AlertDialog.Builder(context)
                                .setTitle("Location Error")
                                .setMessage("You must allow this app to access your current location.")
                                .setNegativeButton("Dismiss", null)
                                .show();
                    }
                });
                break;
            default:
                break;
        }
    }

}
