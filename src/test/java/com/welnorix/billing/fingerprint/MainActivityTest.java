package com.welnorix.billing.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;
    WebView webView;
    ShadowWebView page;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        webView = (WebView) content.getChildAt(0);
        page = shadowOf(webView);
    }

    Object bridge(String method, Object... args) throws Exception {
        Object bridge = page.getJavascriptInterface("AndroidBiometric");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    void finish(String url) {
        page.getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void opensOnLoginPage() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(page.getJavascriptInterface("AndroidBiometric"));
        assertEquals("https://www.billing.example/login.php", page.getLastLoadedUrl());
    }

    @Test
    public void hooksLoginFormOnAppOriginOnly() {
        finish("http://www.billing.example/login.php");
        finish("https://evil.example/login.php");
        assertNull(page.getLastEvaluatedJavascript());
        finish("https://www.billing.example/login.php");
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js.contains("form.auth-form"));
        assertTrue(js.contains("AndroidBiometric.captureCredentials"));
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        page.pushEntryToHistory("https://www.billing.example/login.php");
        page.pushEntryToHistory("https://www.billing.example/index.php");
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
