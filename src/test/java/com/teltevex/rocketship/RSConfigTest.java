/*
 * Checks RSConfig's static getters. The first test loads the config shipped with the app and
 * confirms both its values and the coded defaults for keys it leaves out. The second writes the
 * private configJSON field directly by reflection, bypassing loadConfig, and confirms that every
 * getter returns null when the config is absent or lacks the sections they read.
 */
package com.teltevex.rocketship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RSConfigTest extends RSAppTest {

    @Test
    public void shippedConfigIsParsedWithCodedDefaults() {
        // loadConfig must run before any getter; it reads the config through the application
        // context.
        RSConfig.loadConfig(RuntimeEnvironment.getApplication());
        assertEquals("com.teltevex.rocketship", RSConfig.app().id);
        // The second navigation entry points at details, which the menu tests rely on.
        assertEquals("details", RSConfig.navigation().get(1).view);
        assertEquals(Color.parseColor("#B0BEC5"), RSConfig.navigationStyle().iconNormalTint);
        assertEquals(50, RSConfig.headerStyle().height);
        assertEquals("splash", RSConfig.splashStyle().backgroundImage);
        assertEquals("home", RSConfig.initialViewId());
        assertEquals(Arrays.asList("login", "home", "details"), RSConfig.preloadViewIds());

        HashMap<String, RSConfig.View> views = RSConfig.views();
        RSConfig.View login = views.get("login"), home = views.get("home"), details = views.get("details");
        assertEquals("login.html", login.path);
        assertTrue(login.headerHidden);
        assertFalse(home.headerHidden);
        // login and home differ here, so the header colour is per view, not global.
        assertEquals(Color.WHITE, login.headerColor);
        assertEquals(Color.parseColor("#3F51B5"), home.headerColor);
        // A view without an action button gives null, not an empty button.
        assertNull(login.actionButton);
        assertEquals(RSConfig.ActionButton.ActionType.Push, home.actionButton.action);
        assertEquals(Collections.singletonMap("view", "details"), home.actionButton.options);
        assertEquals(RSConfig.ActionButton.ActionType.Share, details.actionButton.action);
        assertEquals("icon_share", details.actionButton.icon);
        // A button with no options gives null options rather than an empty map.
        assertNull(details.actionButton.options);
    }

    @Test
    public void missingOrWrongConfigGivesNull() throws Exception {
        Field config = RSConfig.class.getDeclaredField("configJSON");
        config.setAccessible(true);
        // With no config at all, the getters return null instead of throwing.
        config.set(null, null);
        assertNull(RSConfig.views());
        assertNull(RSConfig.initialViewId());

        // Only a views entry holding a type and an empty navigation object; each getter, including
        // views, still gives null for this shape.
        config.set(null, new JSONObject("{\"views\": {\"a\": {\"type\": \"web\"}}, \"navigation\": {}}"));
        assertNull(RSConfig.views());
        assertNull(RSConfig.navigation());
        assertNull(RSConfig.app());
        assertNull(RSConfig.navigationStyle());
        assertNull(RSConfig.headerStyle());
        assertNull(RSConfig.splashStyle());
        assertNull(RSConfig.initialViewId());
        assertNull(RSConfig.preloadViewIds());
    }
}
