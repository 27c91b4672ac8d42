/*
 * Declares the callback contracts through which the web layer hands work back to the host app:
 * navigation between configured view ids, auth storage, preload completion, location delivery and
 * email composition. Implementations are assigned to fields of the web view client and invoked
 * from its URL handling.
 */
package com.teltevex.rocketship;

import android.location.Location;

import java.util.HashMap;

public class RSInterface {

    public interface RSNavigationDelegate {
        public void pushNavToViewID(String viewID, String currentViewID);
        public void navigateToViewID(String viewID, String currentViewID);
        public boolean popNav();
    }

    public interface RSAuthDelegate {
        public void setAuth(String authString);
        public void removeAuth();
    }

    public interface RSPreloaderDelegate {
        public void viewFinishedPreloading(String viewID);
    }

    public interface RSLocationRequestDelegate {
        public void sendLocation(Location location);
    }

    public interface RSSendMailDelegate {
        public void sendEmail(String to, HashMap<String, String> params);
        public void sendEmailCSV(String to, HashMap<String, String> params);
    }
}
