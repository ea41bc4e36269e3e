/*
 * Robolectric tests of the file picker MainActivity offers to input[type=file]. choisir calls the
 * WebChromeClient's onShowFileChooser with hand-built FileChooserParams and captures the intent
 * the activity started for REQ_FICHIERS. The tests inspect that intent: a chooser wrapping a
 * GET_CONTENT document intent, with a camera intent as an optional initial intent. They then feed
 * results back through receiveResult and check what Reponse received and whether the photo's
 * gallery entry still exists. Opening a new picker answers the pending callback with null, so the
 * order of choisir calls matters.
 */
package com.pelbedex.projetbuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FichiersTest {

    private MainActivity activite;
    private WebView wv;

    // Reponse de l'application a la page.
    static class Reponse implements ValueCallback<Uri[]> {
        /**
         * Needed because null is also a real answer, for a cancel or a superseded request; recue
         * separates "answered with null" from "never answered".
         */
        boolean recue;
        Uri[] fichiers;

        @Override
        public void onReceiveValue(Uri[] valeur) {
            recue = true;
            fichiers = valeur;
        }
    }

    @Before
    public void lancer() {
        activite = LancementTest.lancer().get();
        wv = LancementTest.webView(activite);
    }

    // input[type=file] tel que la page le declare ; rend l'intent que l'activite a demarre.
    private Intent choisir(Reponse reponse, int mode, boolean capture, String... accept) {
        FileChooserParams params = new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        // The client must accept the request, and the started intent must carry exactly this
        // request code. getNextStartedActivityForResult takes the intent off the queue, so each
        // call sees only its own request.
        assertTrue(chrome.onShowFileChooser(wv, reponse, params));
        ShadowActivity.IntentForResult demande = shadowOf(activite).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQ_FICHIERS, demande.requestCode);
        return demande.intent;
    }

    private Intent choisirImage(Reponse reponse) {
        return choisir(reponse, FileChooserParams.MODE_OPEN, false, "image/*");
    }

    /**
     * The camera intent must be the chooser's first initial intent. Its EXTRA_OUTPUT is the
     * MediaStore URI the photo would be written to.
     */
    private static Uri photo(Intent selecteur) {
        Intent camera = selecteur.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    }

    // Dossier de l'entree galerie, ou null quand elle n'existe pas.
    private String dossierGalerie(Uri uri) {
        try (Cursor c = activite.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.RELATIVE_PATH}, null, null, null)) {
            // A deleted entry gives an empty cursor and so null. choixRendusALaPage relies on this
            // to show that an unused photo entry was removed.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void selecteurSuitLAcceptDeLaPage() {
        Reponse premiere = new Reponse();
        Intent selecteur = choisirImage(premiere);
        assertEquals(Intent.ACTION_CHOOSER, selecteur.getAction());
        Intent document = selecteur.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, document.getAction());
        assertTrue(document.hasCategory(Intent.CATEGORY_OPENABLE));
        assertArrayEquals(new String[]{"image/*"}, document.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(document.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // The photo's gallery entry already exists before any capture takes place.
        assertEquals("Pictures/ProjectBuilder", dossierGalerie(photo(selecteur)));

        // Un second choix repond d'abord au premier, reste en attente.
        selecteur = choisir(new Reponse(), FileChooserParams.MODE_OPEN, false, ".pdf");
        assertTrue(premiere.recue);
        assertNull(premiere.fichiers);
        document = selecteur.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The ".pdf" extension is mapped to application/pdf, and since it is not an image, no
        // camera entry is offered.
        assertArrayEquals(new String[]{"application/pdf"}, document.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(selecteur.hasExtra(Intent.EXTRA_INITIAL_INTENTS));

        selecteur = choisir(new Reponse(), FileChooserParams.MODE_OPEN_MULTIPLE, false, ".pdf, .inconnue");
        document = selecteur.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // One unknown extension in the list means no MIME filter at all, rather than a partial
        // one.
        assertFalse(document.hasExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(document.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // With capture enabled, the camera intent is started directly instead of through a
        // chooser.
        Intent camera = choisir(new Reponse(), FileChooserParams.MODE_OPEN, true, "image/*");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    }

    @Test
    public void choixRendusALaPage() {
        Uri document = Uri.parse("content://documents/devis.pdf");
        Reponse reponse = new Reponse();
        Intent selecteur = choisirImage(reponse);
        Uri inutilisee = photo(selecteur);
        // A result carrying data returns the picked document, and the pre-created photo entry is
        // deleted, so dossierGalerie gives null.
        shadowOf(activite).receiveResult(selecteur, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[]{document}, reponse.fichiers);
        assertNull(dossierGalerie(inutilisee));

        reponse = new Reponse();
        selecteur = choisirImage(reponse);
        Uri prise = photo(selecteur);
        // RESULT_OK with a null intent is read as a photo taken into the pre-created URI. That URI
        // is returned and stays in the gallery.
        shadowOf(activite).receiveResult(selecteur, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{prise}, reponse.fichiers);
        assertEquals("Pictures/ProjectBuilder", dossierGalerie(prise));

        reponse = new Reponse();
        selecteur = choisir(reponse, FileChooserParams.MODE_OPEN_MULTIPLE, false, ".pdf");
        Uri autre = Uri.parse("content://documents/plan.pdf");
        // A multiple selection arrives as ClipData, and the returned array keeps the items' order.
        ClipData plusieurs = ClipData.newRawUri("fichiers", document);
        plusieurs.addItem(new ClipData.Item(autre));
        Intent choisis = new Intent();
        choisis.setClipData(plusieurs);
        shadowOf(activite).receiveResult(selecteur, Activity.RESULT_OK, choisis);
        assertArrayEquals(new Uri[]{document, autre}, reponse.fichiers);

        reponse = new Reponse();
        selecteur = choisirImage(reponse);
        // A cancel still answers the page, with null.
        shadowOf(activite).receiveResult(selecteur, Activity.RESULT_CANCELED, null);
        assertTrue(reponse.recue);
        assertNull(reponse.fichiers);
    }
}
