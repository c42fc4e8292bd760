/*
 * Checks that ApiEndpoints builds its host URLs from the environment name and base domain saved
 * through AppSettings. Each test writes settings straight into the shared preferences file, then
 * builds a fresh ApiEndpoints and compares every host against an expected URL. The expected
 * strings show the pattern: with no saved name the hosts use fixed prefixes, and a name such as
 * "A" or c puts "aa" or "cc" before each prefix. A saved domain replaces the primary domain and
 * switches the scheme to http, while the click host keeps its own domain.
 */
package app.endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ApiEndpointsTest {

    @Before
    public void setUp() {
        // AppSettings reads its preferences through Utils.getApp(), so Utils must be bound to the
        // Robolectric application before any endpoint is built.
        Utils.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes into the same preferences file that AppSettings reads; commit() makes the write
     * synchronous, so the next ApiEndpoints sees the value at once.
     */
    private static void save(String key, String value) {
        Utils.getApp().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    @Test
    public void hostsFollowTheSavedEnvironment() {
        // With nothing saved, the API and site hosts share one prefix, and the other hosts each
        // use their own fixed label.
        ApiEndpoints endpoints = new ApiEndpoints();
        assertEquals("https://yxh26.primary-host.example/", endpoints.getApiHost());
        assertEquals("https://yxh26.primary-host.example/", endpoints.getSiteHost());
        assertEquals("https://image.primary-host.example/", endpoints.getImageHost());
        assertEquals("https://u.primary-host.example/", endpoints.getUserHost());
        assertEquals("https://game.game-host.example/", endpoints.getGameHost());
        assertEquals("https://click.click-host.example/", endpoints.getClickHost());

        save(AppSettings.KEY_ENV_NAME, "A");
        // A new instance is built after saving because the hosts are expected to reflect the
        // settings present when an ApiEndpoints is created.
        endpoints = new ApiEndpoints();
        assertEquals("https://aaapi.primary-host.example/", endpoints.getApiHost());
        assertEquals("https://aau.primary-host.example/", endpoints.getUserHost());
        assertEquals("https://aagame.game-host.example/", endpoints.getGameHost());
        assertEquals("https://aaclick.click-host.example/", endpoints.getClickHost());
    }

    @Test
    public void switchedEnvironmentIsSavedAndRebuildsHosts() {
        // Switching through the shared instance both rebuilds its hosts and saves the name, which
        // the separate instance on the next lines picks up.
        ApiEndpoints.getInstance().setEnvironment(ApiEndpoints.Environment.c);
        assertEquals("https://ccapi.primary-host.example/", ApiEndpoints.getInstance().getApiHost());

        ApiEndpoints later = new ApiEndpoints();
        assertEquals("https://ccu.primary-host.example/", later.getUserHost());
        assertTrue(later.isSecondaryEnv());
        assertFalse(later.isPrimaryEnv());

        // A null environment is expected to store the empty name, which brings the hosts back to
        // their default prefixes.
        later.setEnvironment(null);
        assertEquals("", AppSettings.getInstance().getEnvName());
        assertEquals("https://game.game-host.example/", later.getGameHost());
        assertFalse(later.isSecondaryEnv());
    }

    @Test
    public void applySchemeUsesTheBuiltInDomainOverHttps() {
        ApiEndpoints endpoints = new ApiEndpoints();
        // With only the built-in domain, applyScheme keeps https.
        endpoints.applyScheme();
        assertTrue(endpoints.isDefaultDomain());
        assertEquals("https://yxh26.primary-host.example/", endpoints.getApiHost());
    }

    @Test
    public void applySchemeKeepsASavedDomainOnEveryCall() {
        // A saved domain is expected to switch the primary hosts to http and to replace their
        // domain.
        save(AppSettings.KEY_BASE_DOMAIN, "dev.example");
        ApiEndpoints endpoints = new ApiEndpoints();
        assertFalse(endpoints.isDefaultDomain());
        endpoints.applyScheme();
        assertEquals("http://yxh26.dev.example/", endpoints.getApiHost());
        // A second call must give the same URL, so applyScheme may not stack its changes onto the
        // hosts it has already rewritten.
        endpoints.applyScheme();
        assertEquals("http://yxh26.dev.example/", endpoints.getApiHost());
        assertEquals("http://image.dev.example/", endpoints.getImageHost());
        // The click host keeps its own domain and https, whatever domain is saved.
        assertEquals("https://click.click-host.example/", endpoints.getClickHost());
    }
}
