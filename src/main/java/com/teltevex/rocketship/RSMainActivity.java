/*
 * Runs a single-activity shell that preloads a configured set of web views from bundled HTML
 * assets, keeps a splash screen up until every one reports it has finished loading, and then moves
 * those same WebView instances in and out of fragments as the user navigates. Each navigation is a
 * handshake. First the leaving page is asked for flash data through RS.flashDataForNextView. Its
 * answer comes back through the MyJS bridge to a one-shot JSRunnable, which sends
 * willNavigateHereFromView to the arriving page, swaps fragments, updates the header and navStack,
 * and then sends didNavigateHereFromView. All pending requests share the single
 * jsInterface.runnable slot, so a newer request replaces an unanswered older one. Globals, the
 * stored auth string and the flash data are merged into one JSON object for each arriving page,
 * and a sliding side menu built from the navigation config resets the stack to the chosen view.
 */
package com.teltevex.rocketship;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the delegate interfaces that each RSWebViewClient calls back into; onCreate wires
 * this activity into every client it creates.
 */
public class RSMainActivity extends ActionBarActivity implements RSInterface.RSLocationRequestDelegate, RSInterface.RSAuthDelegate, RSInterface.RSNavigationDelegate, RSInterface.RSPreloaderDelegate, RSInterface.RSSendMailDelegate, FragmentManager.OnBackStackChangedListener {

    enum MenuButtonState {
        Arrow,
        Stack,
    }

    enum MenuState {
        Open,
        Closed
    }

    /**
     * Slides the menu by animating its left margin from where it is when the animation is built to
     * 0 (Open) or minus its width (Closed). Capturing startMargin in the constructor lets a
     * reversed tap mid-slide continue from the current spot instead of jumping to an edge.
     */
    public class MenuAnimation extends Animation {

        private MenuState toPos;
        private int startMargin;

        MenuAnimation(MenuState toPosition) {
            toPos = toPosition;

            // Reads menuView's current params at construction, so menuView must already be bound,
            // which onCreate does before any button can be tapped.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
            startMargin = layoutParams.leftMargin;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuView.getLayoutParams();

            int targetMargin = toPos == MenuState.Open? 0 : -menuView.getWidth();
            int diff = targetMargin - startMargin;
            // Example: width 240, startMargin -240, opening at interpolatedTime 0.5 gives -240 +
            // 240 * 0.5 = -120.
            int interpolatedMargin = (int) (startMargin + (diff*interpolatedTime));

            layoutParams.setMargins(interpolatedMargin,0,0,0);
            menuView.setLayoutParams(layoutParams);

            //pushes the screen
            if(menuPushesContent){
                // The content's offset comes from the direction and elapsed fraction only, not
                // from startMargin. Closing with width 240 at time 0.25 gives f 0.75 and a margin
                // of 180. The equal negative right margin keeps the content's width, so it slides
                // rather than shrinks.
                RelativeLayout.LayoutParams mainLayout = (RelativeLayout.LayoutParams) mainContent.getLayoutParams();
                float f = toPos == MenuState.Open ? interpolatedTime : 1- interpolatedTime;
                int mainMargin = (int) (menuView.getWidth() * f);
                mainLayout.setMargins(mainMargin,0,-mainMargin,0);
                mainContent.setLayoutParams(mainLayout);
            }
        }
    }

    /**
     * One-shot handler for the string a page passes to window.MyJS.jsCallback; each handler clears
     * the shared slot before doing its work.
     */
    interface JSRunnable {
        public void run(String s);
    }

    /**
     * A single instance is registered on every preloaded WebView under the name MyJS, so a
     * callback from any page reaches the same runnable slot.
     */
    class MyJavaScriptInterface {

        public JSRunnable runnable;

        @JavascriptInterface
        //methods called from webviews
        public void jsCallback(final String s) {
            // Bridge calls do not arrive on the UI thread, so the call is reposted there before
            // the runnable touches views or fragments. A callback with no pending runnable is
            // dropped.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (runnable != null) {
                        runnable.run(s);
                    }
                }
            });
        }
    }

    /**
     * Maps each view id to the one WebView created for it in onCreate; every later navigation
     * reuses these instances. The map's size is the count that viewFinishedPreloading waits for.
     */
    private HashMap<String, WebView> preloadedViews = new HashMap<>();
    private HashMap<String, Fragment> preloadedFragments = new HashMap<>();

    /**
     * A list, not a set, so a view that reports finishing twice is counted twice.
     */
    private ArrayList<String> preloadsFinished = new ArrayList<>();
    /**
     * View ids in display order, with the root at index 0 and the visible view last. Push adds an
     * entry alongside a back stack entry, popNav removes one, and navigateToViewID clears it down
     * to a single root.
     */
    private ArrayList<String> navStack = new ArrayList<>();

    private int menuPadding = 20;
    private boolean menuPushesContent = true;

    /**
     * Set to the target as soon as an animation starts, not when it ends, so a second tap
     * mid-slide reverses direction.
     */
    private MenuState menuState;
    private MenuButtonState menuButtonState;

    private RelativeLayout splashView;

    private ScrollView menuView;
    private ImageButton menuButton;
    private FrameLayout contentContainer;
    private RelativeLayout headerView;
    private RelativeLayout mainContent;
    private TextView titleLabel;
    private ImageView titleIcon;
    private ImageButton actionButton;
    /**
     * Set by setHeader for the view being shown and read by actionButtonTapped; null means the
     * button is hidden and taps do nothing.
     */
    private RSConfig.ActionButton currentActionButton;

    private MyJavaScriptInterface jsInterface = new MyJavaScriptInterface();

    /**
     * Serialised as the "global" member of the transfer data. It holds version, build and
     * coordinates plus anything added through setGlobal.
     */
    private HashMap<String, String> globals = new HashMap<>();

    @Override
    public void sendLocation(Location location) {
        // Locale.US forces a dot as the decimal separator. In a German locale 48.137154 would
        // otherwise print as "48,137154" and clash with the comma between latitude and longitude.
        // Plain %f keeps six decimals.
        String newGlobal = String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
        globals.put("coordinates", newGlobal);
        String jsCode = String.format(Locale.US, "javascript:" +
                "( function () { " +
                "window.RS.gotLocation('%f','%f');" +
                " } ) ();",
                location.getLatitude(),
                location.getLongitude());
        // The coordinates go only to the page of the view currently on top of navStack.
        WebView webView = preloadedViews.get(currentViewId());
        webView.loadUrl(jsCode);
    }

    @Override
    public void onBackStackChanged() {
        Log.d("backstack",""+this.getFragmentManager().getBackStackEntryCount());
    }

    @Override
    public void removeAuth() {
        // commit() writes synchronously, so a getAuth call straight after sees the key gone.
        SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("RSAuth");
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // RSConfig.loadConfig runs before any of the RSConfig getters below read from it.
        super.onCreate(savedInstanceState);

        RSRatingsManager.OnCreate(this);
        RSConfig.loadConfig(this);
        setContentView(R.layout.activity_main);
        // The debugging switch exists only from KitKat on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        menuState = MenuState.Closed;

        // If the package lookup fails the error is only logged, and version and build are left out
        // of globals.
        try {
            globals.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            globals.put("build", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        //menu
        menuButton = (ImageButton) findViewById(R.id.menuButton);
        menuView = (ScrollView) findViewById(R.id.menuView);
        contentContainer = (FrameLayout) findViewById(R.id.contentContainer);
        headerView = (RelativeLayout) findViewById(R.id.headerView);
        mainContent = (RelativeLayout) findViewById(R.id.mainContent);
        titleLabel = (TextView) findViewById(R.id.titleView);
        titleIcon = (ImageView) findViewById(R.id.titleIcon);
        actionButton = (ImageButton) findViewById(R.id.actionButton);
        splashView = (RelativeLayout) findViewById(R.id.splashView);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles against menuState, which already holds the target of any slide still
                // running.
                moveMenuToPosition(menuState == MenuState.Closed ? MenuState.Open : MenuState.Closed);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionButtonTapped();
            }
        });

        RSConfig.HeaderStyle headerStyle = RSConfig.headerStyle();
        headerView.setBackgroundColor(headerStyle.defaultBackgroundColor);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
        // Converts the configured dp height to pixels; for example, 56 dp at density 2.0 gives 112
        // px.
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, headerStyle.height, getResources().getDisplayMetrics());
        titleLabel.setTextColor(headerStyle.titleColor);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, headerStyle.titleSize);

        // Holds the id of the previous nav item so each new item is placed BELOW it; 0 means there
        // is no previous item yet.
        int lastId = 0;
        final RelativeLayout menuContainer = (RelativeLayout) menuView.findViewById(R.id.menuContainer);
        final RSConfig.NavStyle navStyle = RSConfig.navigationStyle();
        menuView.setBackgroundColor(navStyle.backgroundColor);
        final RelativeLayout.LayoutParams menuLayout = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
        menuLayout.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, navStyle.width, getResources().getDisplayMetrics());
        // Parking the menu at a negative left margin equal to its width puts it fully offscreen,
        // which is the same spot MenuAnimation uses for Closed.
        menuLayout.leftMargin = -menuLayout.width;
        menuView.setLayoutParams(menuLayout);

        ArrayList<RSConfig.NavigationItem> navigationItems = RSConfig.navigation();
        for (final RSConfig.NavigationItem navItemConfig : navigationItems) {
            RelativeLayout navItem = (RelativeLayout) getLayoutInflater().inflate(R.layout.nav_item, menuView, false);
            ImageView navImageView = (ImageView) navItem.findViewById(R.id.navImageView);
            TextView navTextView = (TextView) navItem.findViewById(R.id.navTitle);
            navTextView.setText(navItemConfig.display);
            navTextView.setTextColor(navStyle.labelColor);
            navTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, navStyle.labelSize);
            // The icon is looked up by name among the app's drawable resources.
            int imageID = getResources().getIdentifier("drawable/" + navItemConfig.icon, null, getPackageName());
            navImageView.setImageDrawable(this.getResources().getDrawable(imageID));

            RelativeLayout.LayoutParams navImageLayoutParams = (RelativeLayout.LayoutParams) navImageView.getLayoutParams();
            // The icon height leaves room for the label. For example, itemHeight 70, labelSize 14
            // gives 70 - 14 - 15 = 41 dp.
            navImageLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, navStyle.itemHeight - navStyle.labelSize - 15, getResources().getDisplayMetrics());
            navImageView.setLayoutParams(navImageLayoutParams);

            RelativeLayout.LayoutParams navItemLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (lastId != 0) navItemLayoutParams.addRule(RelativeLayout.BELOW, lastId);
            navItemLayoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, navStyle.itemVerticalSpacing, getResources().getDisplayMetrics());
            navItem.setLayoutParams(navItemLayoutParams);
            // Only the first configured item starts with the selected tint.
            if (navigationItems.indexOf(navItemConfig) == 0) {
                navImageView.setColorFilter(navStyle.iconSelectedTint);
            }
            navItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Menu taps reset the stack to the chosen view instead of pushing onto it. The
                    // tinting and menu close below happen at once, while the fragment swap waits
                    // for the page's flash-data callback.
                    navigateToViewID(navItemConfig.view, currentViewId());

                    ViewGroup parent = (ViewGroup) v.getParent();
                    // Retints every sibling, assuming each child of menuContainer is an inflated
                    // nav_item that contains a navImageView.
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View view = parent.getChildAt(i);
                        ImageView imageView = (ImageView) view.findViewById(R.id.navImageView);
                        if (v == view) {
                            imageView.setColorFilter(RSConfig.navigationStyle().iconSelectedTint);
                        } else {
                            imageView.setColorFilter(RSConfig.navigationStyle().iconNormalTint);
                        }
                    }

                    //close menu after nav pushed
                    moveMenuToPosition(MenuState.Closed);
                }
            });
            menuContainer.addView(navItem);
            // Ids are index + 1 so no item gets 0, which lastId reserves for "no previous item".
            // The id is set before the next iteration reads it for its BELOW rule.
            navItem.setId(navigationItems.indexOf(navItemConfig) + 1);
            lastId = navItem.getId();
        }

        //preload webviews
        ArrayList<String> preloadList = RSConfig.preloadViewIds();
        final HashMap<String, RSConfig.View> views = RSConfig.views();
        for (final String viewID : preloadList) {
            final WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            }

            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            RSWebViewClient rsWebViewClient = new RSWebViewClient(new RSLocationManager(getApplicationContext()));
            rsWebViewClient.navigationDelegate = this;
            rsWebViewClient.preloaderDelegate = this;
            rsWebViewClient.sendMailDelegate = this;
            rsWebViewClient.authDelegate = this;
            rsWebViewClient.context = this;
            // The client is given this view's config entry, so a view id missing from
            // RSConfig.views() passes null.
            rsWebViewClient.rsView = views.get(viewID);
            rsWebViewClient.locationRequestDelegate = this;
            webView.setWebViewClient(rsWebViewClient);
            webView.setWebChromeClient(new WebChromeClient());
            webView.addJavascriptInterface(jsInterface, "MyJS");

            webView.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
            //load html
            loadWebView(webView, views.get(viewID));

            preloadedViews.put(viewID, webView);
        }
    }

    /**
     * Returns silently if either argument is null. Otherwise it reads www/<path> from assets line
     * by line and loads it with the assets www folder as base URL, so relative links in the page
     * resolve there. readLine strips line breaks, so the lines are joined with no separator. An
     * IOException is only logged, and the view stays empty.
     */
    private void loadWebView(WebView webView, RSConfig.View rsView) {
        if (webView == null || rsView == null) return;
        try {
            InputStream is = getResources().getAssets().open("www/" + rsView.path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuilder html = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line);
            }
            reader.close();
            Log.d("WebView","Loading webview: "+rsView.id);
            webView.loadDataWithBaseURL("file:///android_asset/www/", html.toString(), "text/html", "UTF-8", null);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once every preloaded view has reported finishing. It shows the configured initial view
     * if an auth string is stored, otherwise the view with id "login".
     */
    private void preloadComplete() {
        RSWebViewFragment fragment = new RSWebViewFragment();
        String initialViewID;
        if (getAuth() != null) {
            initialViewID = RSConfig.initialViewId();
        } else {
            initialViewID = "login";
        }
        fragment.webView = preloadedViews.get(initialViewID);
        RSConfig.View initialView = RSConfig.views().get(initialViewID);

        setHeader(initialView.title, initialView.titleIcon, initialView.headerColor, initialView.actionButton, initialView.headerHidden);
        getFragmentManager().addOnBackStackChangedListener(this);
        // A null flash makes the "flash" member JSON null for the first view.
        String transferData = transferData(null);
        // willNavigateHereFromView is sent with "init" as the origin before the fragment is added,
        // and didNavigateHereFromView after. Any value these calls return reaches whatever
        // runnable is pending, or is dropped if none is.
        fragment.webView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.willNavigateHereFromView(\"init\", " + transferData + ") ); } ) ()");
        // The root fragment is added without addToBackStack, so the back stack count stays 0 here
        // and popNav returns false while it is on top.
        getFragmentManager().beginTransaction()
                .add(R.id.contentContainer, fragment, initialView.id)
                .commit();
        navStack.add(initialView.id);
        fragment.webView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.didNavigateHereFromView(\"init\") ); } ) ()");
        splashView.setVisibility(View.INVISIBLE);
    }

    public void setGlobal(String key, String value) {
        globals.put(key, value);
    }

    public void removeGlobal(String key) {
        globals.remove(key);
    }

    //builds the JSON handed to a view on navigation: globals, stored auth and flash data
    private String transferData(String flash) {
        // The auth and flash strings are inserted raw, so each must already be JSON text. For
        // example, globals {build: "12"}, no auth and flash {"a":1} give {"global" :
        // {"build":"12"},"auth" : null,"flash" : {"a":1}}.
        String returnString = "{";
        if (globals.size() > 0) {
            JSONObject jsonObject = new JSONObject(globals);
            returnString += "\"global\" : " + jsonObject.toString() + ",";
        } else {
            returnString += "\"global\" : " + null + ",";
        }
        String auth = getAuth();
        if (auth != null) {
            returnString += "\"auth\" : " + auth + ",";
        } else {
            returnString += "\"auth\" : " + null + ",";
        }
        // An empty string or the literal text undefined is treated as no flash data.
        if(flash != null && !flash.equals("") && !flash.equals("undefined")){
            returnString += "\"flash\" : " + flash;
        } else {
            returnString += "\"flash\" : " + null;
        }
        returnString += "}";

        Log.d("TransferData",returnString);
        return returnString;
    }

    /**
     * Returns null when nothing is stored; that null picks the login view in preloadComplete and
     * becomes JSON null in transferData.
     */
    public String getAuth() {
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("RSAuth", null);
    }

    @Override
    public void setAuth(String auth) {
        SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit() makes the write synchronous, so the next getAuth or transferData call sees the
        // new value.
        editor.putString("RSAuth", auth);
        editor.commit();
    }

    private void actionButtonTapped() {
        if (currentActionButton == null) return;

        // Push needs an options map with a "view" id and pushes from the current view. Share asks
        // the current page for RS.shareInfo() and expects JSON with a "message" string. Invalid
        // JSON or a missing key is only logged and no chooser opens. Any other action does
        // nothing.
        switch (currentActionButton.action) {
            case Push:
                if (currentActionButton.options != null) {
                    String toViewID = currentActionButton.options.get("view");
                    String fromViewID = currentViewId();
                    pushNavToViewID(toViewID, fromViewID);
                }
                break;
            case Share: {
                final String currentViewID = currentViewId();
                jsInterface.runnable = new JSRunnable() {
                    @Override
                    public void run(String s) {
                        jsInterface.runnable = null;
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, jsonObject.getString("message"));
                            startActivity(Intent.createChooser(sharingIntent, "Choose a sharer:"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                WebView webView = preloadedViews.get(currentViewID);
                webView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.shareInfo() ); } ) ()");
                break;
            }
            default:
                break;
        }
    }

    private String currentViewId() {
        // Picks the last index, falling back to 0 when the stack holds one entry; for size 3 it
        // reads index 2.
        return navStack.get((navStack.size() -1) > 0? (navStack.size()-1) : 0);
    }

    private void setHeader(String titleVal, String iconVal, int backgroundColorVal, RSConfig.ActionButton actionButtonVal, boolean headerHiddenVal) {
        titleLabel.setText(titleVal);
        int id = getResources().getIdentifier("drawable/" + iconVal, null, getPackageName());
        titleIcon.setImageDrawable(this.getResources().getDrawable(id));
        Log.d("COLOR",""+backgroundColorVal);
        // Color.WHITE acts as "no per-view color" and falls back to the style's default, so a view
        // cannot force a pure white header.
        if (backgroundColorVal == Color.WHITE) {
            headerView.setBackgroundColor(RSConfig.headerStyle().defaultBackgroundColor);
        } else {
            headerView.setBackgroundColor(backgroundColorVal);
        }
        if (actionButtonVal != null) {
            actionButton.setVisibility(View.VISIBLE);
            int actionID = getResources().getIdentifier("drawable/" + actionButtonVal.icon, null, getPackageName());
            actionButton.setImageDrawable(this.getResources().getDrawable(actionID));
        } else {
            actionButton.setVisibility(View.INVISIBLE);
        }

        currentActionButton = actionButtonVal;
        int h = RSConfig.headerStyle().height;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
        // A hidden header collapses to zero height and also hides the menu button, so the menu
        // cannot be opened from that view.
        layoutParams.height = headerHiddenVal ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, getResources().getDisplayMetrics());
        headerView.setLayoutParams(layoutParams);
        menuButton.setVisibility(headerHiddenVal ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * clearAnimation stops any slide in progress. The new MenuAnimation captures the margin where
     * that slide stopped, so the 250 ms move continues smoothly from there.
     */
    public void moveMenuToPosition(MenuState position) {
        menuView.clearAnimation();
        Animation menuAnimation = new MenuAnimation(position);
        menuAnimation.setDuration(250);
        menuView.startAnimation(menuAnimation);
        menuState = position;
    }

    @Override
    public boolean popNav() { //returns true if there was a view to pop

        if(getFragmentManager().getBackStackEntryCount() > 0){
            final WebView fromWebView = preloadedViews.get(currentViewId());
            jsInterface.runnable = new JSRunnable() {
                @Override
                public void run(String s) {
                    jsInterface.runnable = null;
                    if (s != null) Log.i("Flash", s);
                    // The target id is read again when the callback fires, from the stack as it is
                    // at that moment.
                    String toViewID = navStack.get(navStack.size() - 2);
                    final String fromViewID = currentViewId();
                    WebView toWebView = preloadedViews.get(toViewID);

                    String transferData = transferData(s);
                    toWebView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.willNavigateHereFromView(\"" + fromViewID + "\", " + transferData + ") ); } ) ()");

                    // popBackStack is asynchronous, but navStack is trimmed at once, so
                    // currentViewId already reports the revealed view.
                    getFragmentManager().popBackStack();
                    navStack.remove(navStack.size() - 1);

                    RSConfig.View toView = RSConfig.views().get(toViewID);
                    setHeader(toView.title, toView.titleIcon, toView.headerColor, toView.actionButton, toView.headerHidden);

                    toWebView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.didNavigateHereFromView(\"" + fromViewID + "\") ); } ) ()");
                }
            };
            // The leaving page is told which view it is returning to, so it can tailor the flash
            // data.
            fromWebView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.flashDataForNextView(\"" + navStack.get(navStack.size() - 2) + "\") ); } ) ()");
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // At the root view back does not leave straight away; a confirmation dialog appears, and
        // its negative button only dismisses it.
        if(!popNav()){
            new AlertDialog.Builder(this)
                    .setTitle("Exit Nimbus")
                    .setMessage("Are you sure?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    @Override
    public void pushNavToViewID(final String viewID, final String fromViewID) {
        final WebView fromWebView = preloadedViews.get(fromViewID);
        jsInterface.runnable = new JSRunnable() {
            @Override
            public void run(String s) {
                jsInterface.runnable = null;
                if (s != null) Log.i("Flash", s);
                RSWebViewFragment fragment = new RSWebViewFragment();
                fragment.webView = preloadedViews.get(viewID);
                String transferData = transferData(s);
                fragment.webView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.willNavigateHereFromView(\"" + fromViewID + "\", " + transferData + ") ); } ) ()");
                RSConfig.View view = RSConfig.views().get(viewID);
                setHeader(view.title, view.titleIcon, view.headerColor, view.actionButton, view.headerHidden);

                FragmentManager fm = getFragmentManager();
                // Looked up by the current top id, so this must happen before navStack.add below
                // changes the top.
                Fragment fromFragment = fm.findFragmentByTag(currentViewId());
                Log.d("testing", fragment.toString());
                fm.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right)
                        .hide(fromFragment)
                        .add(R.id.contentContainer, fragment, view.id)
                        .show(fragment)
                        .addToBackStack(null)
                        .commit();

                // navStack is updated right away even though commit() runs later, keeping it in
                // step with the back stack count popNav checks.
                navStack.add(view.id);
                fragment.webView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.didNavigateHereFromView(\"" + fromViewID + "\") ); } ) ()");
            }
        };
        fromWebView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.flashDataForNextView(\"" + viewID + "\") ); } ) ()");
    }

    @Override
    public void navigateToViewID(final String viewID, final String fromViewID) {
        final WebView fromWebView = preloadedViews.get(fromViewID);
        jsInterface.runnable = new JSRunnable() {
            @Override
            public void run(String s) {
                jsInterface.runnable = null;
                if (s != null) Log.i("Flash", s);
                RSWebViewFragment fragment = new RSWebViewFragment();
                fragment.webView = preloadedViews.get(viewID);
                String transferData = transferData(s);
                fragment.webView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.willNavigateHereFromView(\"" + fromViewID + "\", " + transferData + ") ); } ) ()");
                RSConfig.View view = RSConfig.views().get(viewID);
                setHeader(view.title, view.titleIcon, view.headerColor, view.actionButton, view.headerHidden);

                FragmentManager fm = getFragmentManager();
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // navStack still holds the old ids at this point, so index 0 is the old root's
                // tag; clearing it below must come after this lookup.
                Fragment fromFragment = fm.findFragmentByTag(navStack.get(0));
                fm.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left)
                        .hide(fromFragment)
                        .add(R.id.contentContainer, fragment, view.id)
                        .show(fragment)
                        .commit();

                navStack.clear();
                navStack.add(view.id);
                fragment.webView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.didNavigateHereFromView(\"" + fromViewID + "\") ); } ) ()");
            }
        };
        fromWebView.loadUrl("javascript:( function () { window.MyJS.jsCallback( RS.flashDataForNextView(\"" + viewID + "\") ); } ) ()");
    }

    @Override
    public void viewFinishedPreloading(String viewID) {
        preloadsFinished.add(viewID);
        if (preloadsFinished.size() == preloadedViews.size()) {
            preloadComplete();
        }
    }

    @Override
    public void sendEmail(String to, HashMap<String, String> data) {
        Intent intentEmail = new Intent(Intent.ACTION_SEND);
        if(to != null && !to.equals("")){
            intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        if (data.keySet().contains("Subject")) {
            String subject = null;
            try {
                subject = URLDecoder.decode(data.get("Subject"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            intentEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (data.keySet().contains("Body")) {
            String body = null;
            try {
                body = URLDecoder.decode(data.get("Body"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            intentEmail.putExtra(Intent.EXTRA_TEXT, body);
        }
        intentEmail.setType("message/rfc822");
        startActivity(Intent.createChooser(intentEmail, "Choose an email provider :"));
    }

    @Override
    public void sendEmailCSV(String to, HashMap<String, String> data) {
        Intent intentEmail = new Intent(Intent.ACTION_SEND);
        if(to != null && !to.equals("")){
            intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        if (data.keySet().contains("Subject")) {
            String subject = null;
            try {
                subject = URLDecoder.decode(data.get("Subject"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            intentEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (data.keySet().contains("Body")) {
            String body = null;
            try {
                body = URLDecoder.decode(data.get("Body"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            intentEmail.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (data.keySet().contains("CSV")) {
            String csv = null;
            try {
                csv = URLDecoder.decode(data.get("CSV"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            FileOutputStream fOut = null;
            File file = null;
            try {
                File dataPath = new File (getCacheDir(), "reports");
                dataPath.mkdirs();
                file = new File(dataPath, "report.csv");
                fOut = new FileOutputStream(file);
                fOut.write(csv.getBytes(), 0, csv.getBytes().length);
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (file != null) {
                // The authority must match a FileProvider declared for this app whose paths cover
                // the cache reports folder, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(this, "com.teltevex.fileprovider", file);
                intentEmail.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }
        intentEmail.setType("message/rfc822");
        startActivity(Intent.createChooser(intentEmail, "Choose an email provider :"));
    }

}
