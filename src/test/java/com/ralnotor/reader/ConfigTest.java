/*
 * Checks that the settings in assets hold every key the app reads, in the type it reads it. Keys
 * are dotted paths into the "reader" and "content" sections and the section named by
 * default_language, with [i] for array entries. Because getInt gives -1 and getDouble 0.0 for a
 * value of another type, the range checks also prove each value's type. Last, the flags derived
 * from the settings and the database name are checked.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnotor.reader.utils.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings in assets hold every key the code reads, each of the type it reads. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void everySettingIsThere() {
        // Config needs a context before any read, to reach the assets.
        Config.setContext(RuntimeEnvironment.getApplication());
        String[] readerStrings = { "shortname", "type", "distribution", "cgdb_name", "default_language",
                "account.register_ws", "account.login_ws", "account.password_reset_url", "account.registration_type", "account.reachability_url", "cds.reachability_url", "statistics.address",
                "cds.app_resources_url", "cds.ads_resources_url", "push_messaging.messages_ws",
                "push_messaging.message_ws", "push_messaging.categories_ws",
                "push_messaging.update_indicator.text_color", "push_messaging.update_indicator.background_color",
                "push_messaging.notifications.quiet_from", "push_messaging.notifications.quiet_to" };
        for (String key : readerStrings) {
            // The key is the assertion's message, so a failure names the missing setting.
            assertNotNull(key, Config.getString("reader", key));
        }
        assertTrue(Config.getString("reader", "cds.app_resources_url").contains("resources.json"));
        // getInt gives -1 and getDouble 0.0 for a value of another type.
        for (String key : new String[] { "product_id", "push_messaging.request_limit",
                "push_messaging.indicator_timeout", "push_messaging.prestitial_interval", "statistics.port" }) {
            // ">= 0" rules out the -1 that a missing or wrongly typed value gives.
            assertTrue(key, Config.getInt("reader", key) >= 0);
        }
        assertTrue(Config.getBoolean("reader", "push_messaging.enabled"));
        // Above 0, so 0.0 from a wrong type fails.
        assertTrue(Config.getDouble("reader", "advertising.splash_time") > 0);

        for (String key : new String[] { "default_url", "hardware.search.url", "context_bar.background_color",
                "breadcrumb_trail.background_color", "breadcrumb_trail.text_color" }) {
            assertNotNull(key, Config.getString("content", key));
        }
        assertTrue(Config.getDouble("content", "jumpto.background_opacity") > 0);
        int tabs = Config.getArray("content", "tab_bar.tabs").length();
        for (int i = 0; i < tabs; i++) {
            for (String field : new String[] { "url", "label", "name" }) {
                // Every tab needs a url, a label and a name; for tab 0 the paths read
                // "tab_bar.tabs[0].url" and so on.
                assertNotNull(Config.getString("content", "tab_bar.tabs[" + i + "]." + field));
            }
        }
        assertTrue(Config.getArray("content", "remote_content").length() > 0);

        String lang = Config.getString("reader", "default_language");
        // The text must hold NUM_MESSAGES, where the count of downloaded messages goes.
        assertTrue(Config.getString(lang, "text.push_messages_downloaded").contains("NUM_MESSAGES"));
        assertNotNull(Config.getString(lang, "email.support"));
        // A Free Subscription asks for an account and offers registration.
        assertTrue(Config.isLogin());
        assertTrue(Config.isRegistration());
        assertFalse(Config.isError());
        assertEquals("mpr", Defines.DATABASE_NAME);
    }
}
