/*
 * Robolectric tests of the Pont object the page sees as "ProjetNatif". enregistrer decodes base-64
 * into a MediaStore download and then offers to share it. imprimer renders HTML in an offscreen
 * WebView and sends it to PrintManager. Printing is observed through the ImpressionEnregistree
 * shadow, and the offscreen WebView is read by reflection from MainActivity's impression field, so
 * the tests depend on that field's name.
 */
package com.pelbedex.projetbuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PontTest.ImpressionEnregistree.class)
public class PontTest {

    // Tient lieu du service d'impression de l'appareil : note chaque demande d'impression.
    @Implements(PrintManager.class)
    public static class ImpressionEnregistree {
        /**
         * Static, so it is shared across tests; lancer clears it first. print returns null because
         * no job object is used.
         */
        static final List<Object[]> demandes = new ArrayList<>();

        @Implementation
        protected PrintJob print(String nom, PrintDocumentAdapter adaptateur, PrintAttributes attributs) {
            demandes.add(new Object[]{nom, attributs});
            return null;
        }
    }

    private MainActivity activite;
    private MainActivity.Pont pont;

    @Before
    public void lancer() {
        ImpressionEnregistree.demandes.clear();
        activite = LancementTest.lancer().get();
        pont = (MainActivity.Pont) shadowOf(LancementTest.webView(activite)).getJavascriptInterface("ProjetNatif");
    }

    private String colonne(Uri uri, String nom) {
        // Reads one column of the first row and assumes that row exists.
        try (Cursor c = activite.getContentResolver().query(uri, new String[]{nom}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void enregistrerEcritDansTelechargementsPuisPartage() throws IOException {
        String[][] fichiers = {{"devis.pdf", "application/pdf"}, {"notes.txt", "text/plain"}};
        for (String[] f : fichiers) {
            byte[] octets = ("contenu de " + f[0]).getBytes(StandardCharsets.UTF_8);
            // Success is reported as the string "ok", the value handed back to the page.
            assertEquals("ok", pont.enregistrer(Base64.encodeToString(octets, Base64.DEFAULT), f[0], f[1]));

            // Each successful save starts a share chooser wrapping ACTION_SEND, with the saved
            // file's URI as the stream and the given MIME type.
            Intent selecteur = shadowOf(activite).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, selecteur.getAction());
            Intent envoi = selecteur.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, envoi.getAction());
            assertEquals(f[1], envoi.getType());
            Uri sortie = envoi.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            assertEquals(f[0], colonne(sortie, MediaStore.Downloads.DISPLAY_NAME));
            assertEquals(f[1], colonne(sortie, MediaStore.Downloads.MIME_TYPE));
            assertEquals("Download/ProjectBuilder", colonne(sortie, MediaStore.Downloads.RELATIVE_PATH));
            try (InputStream lu = activite.getContentResolver().openInputStream(sortie)) {
                assertArrayEquals(octets, lu.readAllBytes());
            }
        }

        // "A" is a lone base-64 character that cannot decode. The call returns the decoder's
        // message and starts nothing.
        assertEquals("bad base-64", pont.enregistrer("A", "x.pdf", "application/pdf"));
        assertNull(shadowOf(activite).getNextStartedActivity());
    }

    // La WebView hors ecran que l'activite garde pour l'impression.
    private WebView impression() throws ReflectiveOperationException {
        Field champ = MainActivity.class.getDeclaredField("impression");
        champ.setAccessible(true);
        return (WebView) champ.get(activite);
    }

    @Test
    public void imprimerRendLeHtmlPuisOuvreUneImpressionA4() throws ReflectiveOperationException {
        pont.imprimer("<h1>Devis 12</h1>", "Devis 12");
        WebView rendu = impression();
        ShadowWebView ombre = shadowOf(rendu);
        // JavaScript is off, so the HTML renders as static markup. HOTE is used as the base URL,
        // so relative resources resolve against the embedded app.
        assertFalse(rendu.getSettings().getJavaScriptEnabled());
        assertEquals("https://" + MainActivity.HOTE + "/", ombre.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<h1>Devis 12</h1>", ombre.getLastLoadDataWithBaseURL().data);
        // Nothing is printed until the page reports that it has finished loading.
        assertEquals(0, ImpressionEnregistree.demandes.size());

        ombre.getWebViewClient().onPageFinished(rendu, "https://" + MainActivity.HOTE + "/");
        // onPageFinished fires twice, but only one print request must result, so the client
        // ignores repeated notifications.
        ombre.getWebViewClient().onPageFinished(rendu, "https://" + MainActivity.HOTE + "/");
        assertEquals(1, ImpressionEnregistree.demandes.size());
        assertEquals("Devis 12", ImpressionEnregistree.demandes.get(0)[0]);
        PrintAttributes attributs = (PrintAttributes) ImpressionEnregistree.demandes.get(0)[1];
        assertEquals(PrintAttributes.MediaSize.ISO_A4, attributs.getMediaSize());

        // An empty title falls back to a default job name.
        pont.imprimer("<p>sans titre</p>", "");
        // Read again because each imprimer call may set up a new WebView.
        rendu = impression();
        shadowOf(rendu).getWebViewClient().onPageFinished(rendu, "https://" + MainActivity.HOTE + "/");
        assertEquals("ProjectBuilder", ImpressionEnregistree.demandes.get(1)[0]);
    }
}
