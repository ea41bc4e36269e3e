/*
 * Robolectric tests of MainActivity's lifecycle. Each test starts the activity from the launcher
 * entry, then changes configuration, pauses it or sends back-key events, and checks the WebView's
 * shadow. Back is a round trip: the activity evaluates JavaScript in the page and only finishes
 * once the page's callback answers "0".
 */
package com.pelbedex.projetbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CycleDeVieTest {

    /**
     * Set again for each test. After configurationChange the controller holds a new activity, so
     * get() must be called again.
     */
    private ActivityController<MainActivity> controleur;

    @Before
    public void lancer() {
        controleur = LancementTest.lancer();
    }

    /**
     * Looked up on every call rather than cached, because a recreated activity owns a new WebView.
     */
    private ShadowWebView page() {
        return shadowOf(LancementTest.webView(controleur.get()));
    }

    @Test
    public void rotationRestaureLaPageSansRechargerLeServeur() {
        String projet = MainActivity.SERVEUR + "projets/12";
        // A page other than the server root, so restoring it can be told apart from a fresh load
        // of SERVEUR.
        page().pushEntryToHistory(projet);
        Configuration paysage = new Configuration(controleur.get().getResources().getConfiguration());
        paysage.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controleur.configurationChange(paysage); // l'activite est recreee
        // Fetched after recreation: the new WebView must both report the project URL as last
        // loaded and hold it as the current history entry.
        WebView wv = LancementTest.webView(controleur.get());
        assertEquals(projet, shadowOf(wv).getLastLoadedUrl());
        assertEquals(projet, wv.copyBackForwardList().getCurrentItem().getUrl());
    }

    private void toucheRetour() {
        controleur.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controleur.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void retourDemandeDAbordALaPage() {
        toucheRetour();
        assertTrue(page().getLastEvaluatedJavascript().contains("window.__retourAndroid()"));
        // Answering "1" means the page handled back itself, so the activity keeps running.
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(controleur.get().isFinishing());

        toucheRetour();
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(controleur.get().isFinishing());
    }

    @Test
    public void pauseSignaleBeforeunloadALaPage() {
        controleur.pause();
        // Pausing must dispatch a synthetic beforeunload event into the page.
        assertTrue(page().getLastEvaluatedJavascript().contains("new Event('beforeunload')"));
    }
}
