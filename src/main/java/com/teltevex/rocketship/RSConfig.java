/*
 * Loads the bundled config.json asset once into a shared JSONObject and exposes typed views of its
 * sections. Call loadConfig first: every accessor returns null while the shared object is unset,
 * which includes after a failed load. Each accessor builds fresh objects from the JSON on every
 * call, so callers get new instances and nothing is cached. Most accessors are all-or-nothing: a
 * missing key, a wrong type or an unparseable colour in the section logs the stack trace and
 * yields null for the whole section. views() instead falls back to defaults for a few optional
 * keys.
 */
package com.teltevex.rocketship;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSConfig {

    /**
     * Parsed root of config.json, shared by every accessor; it stays null until loadConfig
     * succeeds.
     */
    private static JSONObject configJSON;

    /**
     * On an IO or parse error the stack trace is printed and configJSON keeps its previous value,
     * so accessors go on returning null after a first failed load.
     */
    public static void loadConfig(Context context) {
        // Load Config File
        try {
            InputStream is = context.getAssets().open("config.json");

            // The buffer is sized from available(), and the whole byte array is decoded as UTF-8
            // text.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String json = new String(buffer, "UTF-8");

            configJSON = new JSONObject(json);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /*
    *  App
    * */

    public static App app() {
        // This null guard, repeated in each accessor, is what makes calling before loadConfig
        // return null instead of throwing.
        if(configJSON == null)  {
            return null;
        }

        App app;
        try {
            // Both "id" and "name" are required; if either is missing the method returns null
            // rather than a partly filled App.
            JSONObject appJSON = configJSON.getJSONObject("app");
            app = new App();
            app.id = appJSON.getString("id");
            app.name = appJSON.getString("name");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return app;
    }

    public static class App {
        public String id;
        public String name;
    }

    /*
    *  Navigation
    * */

    public static ArrayList<NavigationItem> navigation() {
        if(configJSON == null)  {
            return null;
        }
        ArrayList<NavigationItem> list;
        try {
            // Items keep the array's order, and an empty array gives an empty list. If any entry
            // lacks "display", "icon" or "view", the whole list is null.
            JSONArray navArray = configJSON.getJSONArray("navigation");
            list = new ArrayList<>();

            for (int i=0; i<navArray.length(); i++) {
                JSONObject item = navArray.getJSONObject(i);
                NavigationItem navigationItem = new NavigationItem();
                navigationItem.display = item.getString("display");
                navigationItem.icon = item.getString("icon");
                navigationItem.view = item.getString("view");
                list.add(navigationItem);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    public static class NavigationItem {
        public String display;
        public String icon;
        public String view;
    }

    /*
    *  Navigation Style
    * */

    public static class NavStyle {
        public int itemVerticalSpacing;
        public int itemHeight;
        public int iconNormalTint;
        public int iconSelectedTint;
        public int labelSize;
        public int labelColor;
        public int width;
        public int backgroundColor;
    }

    public static NavStyle navigationStyle() {
        if(configJSON == null)  {
            return null;
        }

        NavStyle navStyle;
        try {
            // Reads styles.navigation, and both the "styles" and "navigation" objects must exist.
            JSONObject navStyleJSON = configJSON.getJSONObject("styles").getJSONObject("navigation");
            navStyle = new NavStyle();
            navStyle.itemVerticalSpacing = navStyleJSON.getInt("itemVerticalSpacing");
            navStyle.itemHeight = navStyleJSON.getInt("itemHeight");
            // Color.parseColor turns strings such as "#FF0000" into packed colour ints and throws
            // IllegalArgumentException on bad input. That exception is caught below together with
            // JSON errors, so one bad colour makes the whole style null.
            navStyle.iconNormalTint = Color.parseColor(navStyleJSON.getString("iconNormalTint"));
            navStyle.iconSelectedTint = Color.parseColor(navStyleJSON.getString("iconSelectedTint"));
            navStyle.labelSize = navStyleJSON.getInt("labelSize");
            navStyle.labelColor = Color.parseColor(navStyleJSON.getString("labelColor"));
            navStyle.width = navStyleJSON.getInt("width");
            navStyle.backgroundColor = Color.parseColor(navStyleJSON.getString("backgroundColor"));

        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        return navStyle;
    }

    /*
    *  Views
    * */

    public static class ActionButton {

        /**
         * Only "share" and "push" in the config map to these values; any other action string
         * leaves the action field null.
         */
        enum ActionType {
            Push,
            Share
        }

        public ActionType action;
        public HashMap<String, String> options;
        public String icon;
    }

    public static class View {

        enum ViewType {
            Web,
            Native
        }

        public String id;
        public ViewType type;
        public String title;
        public String titleIcon;
        public int headerColor;
        public boolean headerHidden;
        /**
         * For web views this holds the config's "path"; for native views it holds the config's
         * "prefix" value instead.
         */
        public String path;
        public String prefix;
        public ActionButton actionButton;
    }

    /**
     * Keys of the "views" object become both the map keys and each View's id. "type", "title",
     * "titleIcon" and "path" (for web views) or "prefix" (otherwise) are required; if any is
     * missing in any view, the whole map is null.
     */
    public static HashMap<String, View> views() {
        if(configJSON == null)  {
            return null;
        }

        HashMap<String, View> output;
        try {
            JSONObject viewsDict = configJSON.getJSONObject("views");
            output = new HashMap<>();
            Iterator<String> iterator = viewsDict.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject viewJSON = viewsDict.getJSONObject(key);

                // Basic
                View view = new View();
                view.id = key;
                // Only the exact string "web" selects Web, so "Web" or any unknown type becomes
                // Native.
                view.type = viewJSON.getString("type").equals("web") ? View.ViewType.Web : View.ViewType.Native;
                view.title = viewJSON.getString("title");
                view.titleIcon = viewJSON.getString("titleIcon");

                // Header
                try {
                    // A missing or unparseable headerColor falls back to white, and only an info
                    // line is logged.
                    view.headerColor = Color.parseColor(viewJSON.getString("headerColor"));
                } catch (JSONException | IllegalArgumentException e) {
                    view.headerColor = Color.WHITE;
                    Log.i("Config", "header color not available for this view: " + key);
                }

                // headerHidden is optional and defaults to false. A present value that cannot be
                // read as a boolean throws to the outer catch and nulls the whole map.
                if (viewJSON.has("headerHidden")) {
                    view.headerHidden = viewJSON.getBoolean("headerHidden");
                } else {
                    view.headerHidden = false;
                }

                // Path / Prefix
                if (view.type == View.ViewType.Web) {
                    view.path = viewJSON.getString("path");
                } else {
                    view.path = viewJSON.getString("prefix");
                }

                // Action Button
                try {
                    // Any JSON error in this block, including a missing "actionButton", a missing
                    // "icon" or a non-string option, drops only the button and keeps the view.
                    JSONObject actionJSON = viewJSON.getJSONObject("actionButton");
                    ActionButton actionButton = new ActionButton();

                    switch (actionJSON.getString("action")) {
                        case "share":
                            actionButton.action = ActionButton.ActionType.Share;
                            break;
                        case "push":
                            actionButton.action = ActionButton.ActionType.Push;
                            // Options are read only for push, where "actionOptions" is required.
                            // For share, options stays null.
                            JSONObject optionsJSON = actionJSON.getJSONObject("actionOptions");
                            Iterator<String> keys = optionsJSON.keys();
                            actionButton.options = new HashMap<>();
                            while (keys.hasNext()) {
                                String optionkey = keys.next();
                                String value = optionsJSON.getString(optionkey);
                                actionButton.options.put(optionkey, value);
                            }
                            break;
                    }

                    actionButton.icon = actionJSON.getString("icon");
                    view.actionButton = actionButton;

                } catch (JSONException e) {
                    Log.i("Config", "action button not available for this view: " + key);
                }

                output.put(key, view);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return output;
    }

    /**
     * Returns null when the config is unloaded or has no "initialView" key.
     */
    public static String initialViewId() {
        String initialView = null;
        if(configJSON != null)  {
            try {
                initialView = configJSON.getString("initialView");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return initialView;
    }

    /**
     * Returns the "preloadViews" ids in array order. The result is null when the config is
     * unloaded or the key is missing.
     */
    public static ArrayList<String> preloadViewIds() {
        ArrayList<String> list;
        if(configJSON == null)  {
            return null;
        }

        try {
            JSONArray viewArray = configJSON.getJSONArray("preloadViews");
            list = new ArrayList<String>();

            for (int i=0; i<viewArray.length(); i++) {
                list.add(viewArray.getString(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    /*
    *  Header Style
    * */

    public static class HeaderStyle {
        public int defaultBackgroundColor;
        public int height;
        public int titleColor;
        public int titleSize;
    }

    public static HeaderStyle headerStyle() {
        if(configJSON == null)  {
            return null;
        }

        HeaderStyle headerStyle;
        try {
            JSONObject styleJSON = configJSON.getJSONObject("styles").getJSONObject("header");
            headerStyle = new HeaderStyle();
            // Like the navigation style, this needs styles.header with all four keys, and any bad
            // colour string makes the result null.
            headerStyle.defaultBackgroundColor = Color.parseColor(styleJSON.getString("defaultBackgroundColor"));
            headerStyle.height = styleJSON.getInt("height");
            headerStyle.titleColor = Color.parseColor(styleJSON.getString("titleColor"));
            headerStyle.titleSize = styleJSON.getInt("titleSize");

        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        return headerStyle;
    }

    /*
    *  Splash Style
    * */

    public static class SplashStyle {
        public int backgroundColor;
        public String backgroundImage;
    }

    public static SplashStyle splashStyle() {
        if(configJSON == null)  {
            return null;
        }

        SplashStyle splashStyle;
        try {
            // Reads styles.splash, where backgroundImage is kept as the raw string from the
            // config.
            JSONObject styleJSON = configJSON.getJSONObject("styles").getJSONObject("splash");
            splashStyle = new SplashStyle();
            splashStyle.backgroundColor = Color.parseColor(styleJSON.getString("backgroundColor"));
            splashStyle.backgroundImage = styleJSON.getString("backgroundImage");
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();

            return null;
        }
        return splashStyle;
    }


}
