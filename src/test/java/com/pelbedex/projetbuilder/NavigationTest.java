/*
 * Robolectric tests of the WebViewClient that MainActivity installs. They cover serving the
 * embedded app from assets under HOTE, the screen shown when the main page fails to load, and
 * which links stay in the WebView and which leave for another app. Each test takes the client from
 * the WebView's shadow and calls its callbacks directly, with requests built by requete standing
 * in for the engine.
 */
package com.pelbedex.projetbuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private WebView wv;
    private WebViewClient client;

    @Before
    public void lancer() {
        wv = LancementTest.webView(LancementTest.lancer().get());
        client = shadowOf(wv).getWebViewClient();
    }

    // Requete telle que la WebView la passe a son client.
    static WebResourceRequest requete(String url, boolean pagePrincipale) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return pagePrincipale; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private WebResourceResponse servir(String url) {
        return client.shouldInterceptRequest(wv, requete(url, false));
    }

    private static byte[] lire(InputStream flux) throws IOException {
        try (InputStream f = flux) {
            return f.readAllBytes();
        }
    }

    @Test
    public void applicationEmbarqueeServieDepuisLesAssets() throws IOException {
        WebResourceResponse accueil = servir("https://" + MainActivity.HOTE + "/");
        assertEquals("text/html", accueil.getMimeType());
        assertEquals("utf-8", accueil.getEncoding());
        assertEquals("no-cache", accueil.getResponseHeaders().get("Cache-Control"));
        // The body must match the packaged www/index.html byte for byte. no-cache makes the
        // WebView revalidate instead of reusing a stored copy.
        byte[] attendu = lire(RuntimeEnvironment.getApplication().getAssets().open("www/index.html"));
        assertArrayEquals(attendu, lire(accueil.getData()));

        // Unknown paths under HOTE, including /sw.js, get an empty 404 rather than null, so they
        // are not fetched from the network.
        for (String absent : new String[]{"/sw.js", "/absent.js"}) {
            WebResourceResponse r = servir("https://" + MainActivity.HOTE + absent);
            assertEquals(absent, 404, r.getStatusCode());
            assertEquals(0, lire(r.getData()).length);
        }
        // Requests to SERVEUR are not intercepted: returning null lets the WebView fetch them
        // itself.
        assertNull(servir(MainActivity.SERVEUR + "app.js"));
    }

    @Test
    public void echecDeLaPageAfficheLEcranHorsLigne() {
        // A failed subresource, such as an image, leaves the page alone; only a main-frame error
        // swaps in the offline screen.
        client.onReceivedError(wv, requete(MainActivity.SERVEUR + "logo.png", false), null);
        assertNull(shadowOf(wv).getLastLoadDataWithBaseURL());

        client.onReceivedError(wv, requete(MainActivity.SERVEUR, true), null);
        String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Serveur injoignable"));
        // The offline page links back to SERVEUR so the load can be retried.
        assertTrue(page.contains("<a href='" + MainActivity.SERVEUR + "'"));
    }

    @Test
    public void liensInternesRestentLesAutresSortent() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Pages under HOTE and under SERVEUR return false, which keeps them inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(wv, requete("https://" + MainActivity.HOTE + "/a.html", true)));
        assertFalse(client.shouldOverrideUrlLoading(wv, requete(MainActivity.SERVEUR + "projets", true)));

        // A URL on SERVEUR_HOTE that lies outside SERVEUR still goes to an external app. mailto
        // uses ACTION_SENDTO and the others use ACTION_VIEW, with the URI passed unchanged as
        // data.
        String[][] externes = {
                {"https://" + MainActivity.SERVEUR_HOTE + "/tarifs", Intent.ACTION_VIEW},
                {"https://ailleurs.example/", Intent.ACTION_VIEW},
                {"mailto:contact@ailleurs.example", Intent.ACTION_SENDTO},
        };
        for (String[] lien : externes) {
            assertTrue(client.shouldOverrideUrlLoading(wv, requete(lien[0], true)));
            Intent ouvert = application.getNextStartedActivity();
            assertEquals(lien[1], ouvert.getAction());
            assertEquals(Uri.parse(lien[0]), ouvert.getData());
        }

        // checkActivities makes startActivity fail when nothing resolves the intent. The link is
        // still consumed, and a toast explains why.
        application.checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(wv, requete("https://ailleurs.example/", true)));
        assertEquals("Aucune application pour ouvrir ce lien", ShadowToast.getTextOfLatestToast());
    }
}
