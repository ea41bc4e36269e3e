/*
 * Robolectric test of startup, plus two helpers the other test classes reuse. lancer starts
 * MainActivity as the launcher would and runs it through setup; webView digs the WebView out of
 * the content view. The test checks the view tree, the window colors, the WebView settings, the
 * "ProjetNatif" JavaScript bridge, the first URL loaded and how window insets turn into root
 * padding.
 */
package com.pelbedex.projetbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LancementTest {

    // Demarre l'application comme Android : l'activite que nomme l'entree de lancement du manifeste.
    static ActivityController<MainActivity> lancer() {
        Context contexte = RuntimeEnvironment.getApplication();
        Intent lanceur = contexte.getPackageManager().getLaunchIntentForPackage(contexte.getPackageName());
        // Fails instead of falling back when the manifest's launcher entry is missing or names
        // another class, so every test depends on the real manifest.
        assertNotNull("aucune activite de lancement dans le manifeste", lanceur);
        assertEquals(MainActivity.class.getName(), lanceur.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, lanceur).setup();
    }

    // La WebView plein ecran de l'activite.
    static WebView webView(MainActivity activite) {
        ViewGroup contenu = activite.findViewById(android.R.id.content);
        // Expects content to hold one root whose first child is the WebView. A change to that
        // layout breaks every test class that goes through this helper.
        return (WebView) ((ViewGroup) contenu.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void lancementInstalleLaWebViewEtChargeLeServeur() {
        MainActivity activite = lancer().get();
        WebView wv = webView(activite);
        FrameLayout racine = (FrameLayout) wv.getParent();
        // The root background, status bar and navigation bar must all share one opaque color.
        assertEquals(0xFF14211D, ((ColorDrawable) racine.getBackground()).getColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, wv.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, wv.getLayoutParams().height);
        assertEquals(0xFF14211D, activite.getWindow().getStatusBarColor());
        assertEquals(0xFF14211D, activite.getWindow().getNavigationBarColor());

        WebSettings s = wv.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        // File URLs are disabled while content URIs stay readable.
        assertFalse(s.getAllowFileAccess());
        assertTrue(s.getAllowContentAccess());
        // Text zoom is pinned at 100 percent, so the page is not scaled by a text zoom setting.
        assertEquals(100, s.getTextZoom());

        ShadowWebView ombre = shadowOf(wv);
        assertTrue(ombre.getJavascriptInterface("ProjetNatif") instanceof MainActivity.Pont);
        assertEquals(MainActivity.SERVEUR, ombre.getLastLoadedUrl());

        // Barres systeme et clavier deviennent la marge de la racine.
        WindowInsets encarts = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 60, 0, 40))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        // Bars give 60 at the top and 40 at the bottom, and the keyboard 300 at the bottom. The
        // expected bottom padding is 300, not the sum 340.
        racine.dispatchApplyWindowInsets(encarts);
        assertEquals(60, racine.getPaddingTop());
        assertEquals(300, racine.getPaddingBottom());
    }
}
