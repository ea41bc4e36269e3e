package com.pelbedex.projetbuilder;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class MainActivity extends Activity {

    // Application web servie en local depuis les assets, sous un hote reserve a Android.
    static final String HOTE = "appassets.androidplatform.net";
    static final String ACCUEIL = "https://" + HOTE + "/index.html";

    // Serveur distant : l'application y vit dans un sous-dossier.
    static final String SERVEUR_HOTE = "app.example";
    // URL chargee au lancement.
    static final String SERVEUR = "https://" + SERVEUR_HOTE + "/projectbuilder/";

    private WebView wv;
    private ValueCallback<Uri[]> fichiersCb;
    private Uri photoUri;
    // WebView hors ecran dediee a l'impression
    private WebView impression;

    static final int REQ_FICHIERS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout racine sombre (couleur de la barre) + WebView plein ecran
        FrameLayout racine = new FrameLayout(this);
        racine.setBackgroundColor(0xFF14211D);
        wv = new WebView(this);
        racine.addView(wv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(racine);

        // Android : n'afficher le contenu que dans la zone sure (sous la barre d'etat et
        // au-dessus de la barre de navigation) + colorer ces barres.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            racine.setOnApplyWindowInsetsListener((v, insets) -> {
                // The keyboard (ime) is included, so the padding shrinks the WebView when the
                // keyboard is open.
                Insets zone = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                v.setPadding(zone.left, zone.top, zone.right, zone.bottom);
                // CONSUMED stops the WebView from receiving the same insets a second time.
                return WindowInsets.CONSUMED;
            });
        }
        getWindow().setStatusBarColor(0xFF14211D);
        getWindow().setNavigationBarColor(0xFF14211D);

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);           // localStorage
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);            // aucun acces au systeme de fichiers
        s.setAllowContentAccess(true);          // input[type=file]
        // Text zoom is fixed at 100 so the system font size does not rescale the layout.
        s.setTextZoom(100);

        wv.addJavascriptInterface(new Pont(), "ProjetNatif");

        wv.setWebViewClient(new WebViewClient() {
            // Sert les pages depuis les assets sous l'origine reservee.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                String hote = u.getHost();
                // Only the reserved host is served from the assets. Any other host returns null,
                // so the WebView loads it from the network as usual.
                if (!HOTE.equals(hote)) {
                    return null;
                }
                String chemin = u.getPath();
                if (chemin == null || chemin.equals("/") || chemin.isEmpty()) {
                    chemin = "/index.html";
                }
                // Sous Android, jamais de service worker.
                if (chemin.equals("/sw.js")) {
                    // The service worker script gets a 404, so the page cannot register one under
                    // Android.
                    return introuvable();
                }
                try {
                    // The path always starts with "/", so "/app.js" opens the asset "www/app.js".
                    // A missing asset throws IOException and becomes a 404.
                    InputStream is = getAssets().open("www" + chemin);
                    String type = mime(chemin);
                    // Raster images are binary and get no charset. SVG is text, so it keeps utf-8
                    // like every other type.
                    String encodage = (type.startsWith("image/") && !type.equals("image/svg+xml"))
                            ? null : "utf-8";
                    WebResourceResponse r = new WebResourceResponse(type, encodage, is);
                    HashMap<String, String> entetes = new HashMap<>();
                    // no-cache makes the WebView revalidate each asset instead of reusing a stale
                    // copy.
                    entetes.put("Cache-Control", "no-cache");
                    r.setResponseHeaders(entetes);
                    return r;
                } catch (IOException e) {
                    return introuvable();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed top-level page is replaced by the offline screen. Failed
                // sub-resources such as images or scripts leave the page as it is.
                if (request.isForMainFrame()) {
                    view.loadDataWithBaseURL(null,
                        "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
                        + "<body style='margin:0;min-height:100vh;display:flex;align-items:center;"
                        + "justify-content:center;background:#14211D;font-family:sans-serif'>"
                        + "<div style='background:#fff;margin:16px;padding:24px;"
                        + "border-top:4px solid #0B6E5F;border-radius:3px'>"
                        + "<h2 style='margin:0 0 8px'>Serveur injoignable</h2>"
                        + "<p style='color:#5B6863'>ProjectBuilder a besoin d'Internet pour se "
                        + "connecter à votre compte.</p>"
                        + "<a href='" + SERVEUR + "' style='display:inline-block;background:#0B6E5F;"
                        + "color:#fff;padding:10px 18px;text-decoration:none;font-weight:bold'>"
                        + "Réessayer</a></div></body>",
                        "text/html", "utf-8", null);
                }
            }

            // Liens externes (mailto:, liens hors application) -> appli/navigateur par defaut.
            // Les pages internes (application embarquee + sous-dossier du serveur) restent dans la WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                String hote = u.getHost();
                if (HOTE.equals(hote)) {
                    return false;
                }
                // Server pages stay in the WebView only when the path starts with the
                // application's sub-folder. Other paths on the same host open externally.
                if (SERVEUR_HOTE.equals(hote) && u.getPath() != null
                        && u.getPath().startsWith("/projectbuilder")) {
                    return false;
                }
                ouvrirExterne(u);
                return true;
            }
        });

        // input[type=file] -> selecteur de fichier systeme (+ photo via l'appareil photo)
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                return choisirFichiers(filePathCallback, fileChooserParams);
            }
        });

        // Restoring the saved state avoids reloading the server page after a configuration change
        // such as rotation.
        if (savedInstanceState != null) {
            wv.restoreState(savedInstanceState);
        } else {
            wv.loadUrl(SERVEUR);
        }
    }

    private static WebResourceResponse introuvable() {
        // The 404 has an empty body and no headers.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", new HashMap<>(),
                new ByteArrayInputStream(new byte[0]));
    }

    private static String mime(String chemin) {
        // With no dot, lastIndexOf gives -1, so the whole path becomes the extension. Such a path
        // usually ends in the default branch.
        String ext = chemin.substring(chemin.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": return "text/html";
            case "css":  return "text/css";
            case "js": case "mjs": return "application/javascript";
            case "json": return "application/json";
            case "svg":  return "image/svg+xml";
            case "png":  return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "woff2": return "font/woff2";
            case "wasm": return "application/wasm";
            default:
                String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                return m != null ? m : "application/octet-stream";
        }
    }

    // Ouvre une URL hors application : mailto -> appli de mail, sinon navigateur par
    // defaut ; s'il n'y a pas d'application pour l'ouvrir, message explicite au lieu d'un
    // lien sans effet.
    private void ouvrirExterne(Uri url) {
        try {
            // mailto goes through SENDTO so that only mail apps are offered.
            Intent vers = "mailto".equals(url.getScheme())
                    ? new Intent(Intent.ACTION_SENDTO, url)
                    : new Intent(Intent.ACTION_VIEW, url);
            startActivity(vers);
        } catch (Exception e) {
            android.widget.Toast.makeText(this,
                    "Aucune application pour ouvrir ce lien", android.widget.Toast.LENGTH_LONG).show();
        }
    }

    // ============ Selection de fichiers (+ photo à la demande) ============
    // Intent generique (OPENABLE/GET_CONTENT) : ouvre le gestionnaire de fichiers du
    // systeme (SAF), sans aucune permission de stockage. La camera n'est ajoutee que
    // quand la page accepte une image (accept="image/*") : le fichier est alors stocke
    // dans la galerie (publie dans "Pictures/ProjectBuilder").
    // Les types annonces par la page (extensions ou types MIME) sont traduits en types MIME ;
    // une extension inconnue fait accepter tous les types.
    private boolean choisirFichiers(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // A callback that is never answered blocks later file inputs. Any pending one is answered
        // with null before it is replaced.
        if (fichiersCb != null) {
            fichiersCb.onReceiveValue(null);
        }
        fichiersCb = callback;
        photoUri = null;

        java.util.List<String> types = new java.util.ArrayList<>();
        boolean tousTypes = false;
        boolean accepteImages = false;
        for (String acceptType : params.getAcceptTypes()) {
            for (String recu : acceptType.split(",")) {
                String mime = recu.trim().toLowerCase();
                if (mime.isEmpty()) {
                    continue;
                }
                // An extension such as ".pdf" becomes "application/pdf". An extension with no
                // known type lifts all filtering.
                if (mime.startsWith(".")) { // extension -> mime connu, sinon joker
                    String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mime.substring(1));
                    if (m == null) {
                        tousTypes = true;
                        continue;
                    }
                    mime = m;
                }
                if (mime.startsWith("image/")) {
                    accepteImages = true;
                }
                types.add(mime);
            }
        }
        // When no usable type is found, every type is accepted and the camera is offered.
        if (types.isEmpty()) {
            tousTypes = true;
            accepteImages = true; // page sans accept = jeu complet
        }

        Intent intentDocument = new Intent(Intent.ACTION_GET_CONTENT);
        intentDocument.addCategory(Intent.CATEGORY_OPENABLE);
        // The generic type lets the document picker accept several types at once. The actual
        // filter is the EXTRA_MIME_TYPES list.
        intentDocument.setType("*/*"); // type generique ; le filtrage passe par EXTRA_MIME_TYPES
        // When tousTypes is set, the listed types are dropped and no filter is applied.
        if (!tousTypes) {
            intentDocument.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intentDocument.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent intentCamera = null;
        if (accepteImages) {
            try {
                ContentValues valeurs = new ContentValues();
                // The millisecond timestamp gives each capture a distinct name, for example
                // "ProjectBuilder_1700000000000.jpg".
                valeurs.put(MediaStore.Images.Media.DISPLAY_NAME, "ProjectBuilder_" + System.currentTimeMillis() + ".jpg");
                valeurs.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                valeurs.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ProjectBuilder");
                // The gallery entry exists before the photo is taken. terminerChoix deletes it
                // when it ends up unused.
                photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valeurs);
                if (photoUri != null) {
                    intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // The ClipData and grant flags pass write access to the URI on to the camera
                    // app.
                    intentCamera.setClipData(ClipData.newRawUri("photo", photoUri));
                    intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } catch (Exception e) {
                photoUri = null;
            }
        }

        // 1) Si la page demande la capture et que la camera est disponible -> elle directement.
        // 2) Sinon le selecteur de documents (camera proposee en plus si disponible).
        Intent intentChoix;
        if (params.isCaptureEnabled() && intentCamera != null) {
            intentChoix = intentCamera;
        } else {
            intentChoix = Intent.createChooser(intentDocument, "Choisir un fichier");
            if (intentCamera != null) {
                intentChoix.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCamera});
            }
        }
        try {
            // If no activity can handle the intent, terminerChoix(null) still answers the callback
            // and removes the gallery entry.
            startActivityForResult(intentChoix, REQ_FICHIERS);
        } catch (Exception e) {
            terminerChoix(null);
        }
        // Returning true tells the WebView that this code now owns the callback and will answer
        // it.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the file picker are handled here.
        if (requestCode != REQ_FICHIERS) {
            return;
        }
        Uri[] resultats = null;
        // Any result other than RESULT_OK (for example, a cancel) leaves resultats null, which the
        // page sees as no file chosen.
        if (resultCode == RESULT_OK) {
            // Plusieurs fichiers (EXTRA_ALLOW_MULTIPLE) : getData() vaut null et ClipData porte la liste.
            if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0
                    && data.getData() == null) {
                ClipData clip = data.getClipData();
                resultats = new Uri[clip.getItemCount()];
                for (int i = 0; i < clip.getItemCount(); i++) {
                    resultats[i] = clip.getItemAt(i).getUri();
                }
            } else if (data != null && data.getData() != null) {
                resultats = new Uri[]{data.getData()};
            } else if (photoUri != null) {
                resultats = new Uri[]{photoUri}; // capture appareil photo
            }
        }
        terminerChoix(resultats);
    }

    private void terminerChoix(Uri[] resultats) {
        // Si la photo n'a pas ete utilisee (annulation), retirer l'entree galerie vide
        if (photoUri != null) {
            boolean utilisee = false;
            if (resultats != null) {
                for (Uri u : resultats) {
                    if (photoUri.equals(u)) {
                        utilisee = true;
                    }
                }
            }
            if (!utilisee) {
                try {
                    getContentResolver().delete(photoUri, null, null);
                } catch (Exception ignore) {}
            }
        }
        // Passing null tells the WebView that the selection was cancelled.
        if (fichiersCb != null) {
            fichiersCb.onReceiveValue(resultats);
        }
        // Both fields are cleared so the next selection starts from a clean state.
        fichiersCb = null;
        photoUri = null;
    }

    // ============ Cycle de vie ============
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        wv.saveState(outState);
    }

    // ============ Retour systeme ============
    @Override
    public void onBackPressed() {
        // L'application decide (fermer une modale, remonter ou sortir d'ecran).
        wv.evaluateJavascript(
            "(window.__retourAndroid && window.__retourAndroid()) ? 1 : 0",
            valeur -> {
                if (!"1".equals(valeur)) {
                    super.onBackPressed();
                }
            });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Signale a la page une eventuelle fermeture (evenement beforeunload)
        wv.evaluateJavascript("try{window.dispatchEvent(new Event('beforeunload'))}catch(e){}", null);
    }

    // ============ Pont JS (bridge) ============
    class Pont {
        // Retourne "ok" ou un message d'erreur (appel synchrone depuis la page).
        @JavascriptInterface
        public String enregistrer(String donneesBase64, String nom, String type) {
            try {
                // Invalid Base64 throws, and the exception's message is returned to the page.
                byte[] octets = Base64.decode(donneesBase64, Base64.DEFAULT);
                ContentValues valeurs = new ContentValues();
                valeurs.put(MediaStore.Downloads.DISPLAY_NAME, nom);
                valeurs.put(MediaStore.Downloads.MIME_TYPE, type);
                valeurs.put(MediaStore.Downloads.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + "/ProjectBuilder");
                Uri sortie = getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, valeurs);
                // The insert returns null when the Downloads collection refuses the entry.
                if (sortie == null) {
                    return "stockage indisponible";
                }
                // try-with-resources closes the stream even if the write fails.
                try (OutputStream os = getContentResolver().openOutputStream(sortie)) {
                    if (os == null) {
                        return "stockage indisponible";
                    }
                    os.write(octets);
                }
                // Enchainer aussitot la feuille de partage (sur le fil UI).
                runOnUiThread(() -> {
                    Intent envoyer = new Intent(Intent.ACTION_SEND);
                    envoyer.setType(type);
                    envoyer.putExtra(Intent.EXTRA_STREAM, sortie);
                    envoyer.setClipData(ClipData.newRawUri(nom, sortie));
                    envoyer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(Intent.createChooser(envoyer, "Partager « " + nom + " »"));
                    } catch (Exception ignore) {}
                });
                return "ok";
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so an error never reads as
                // "ok".
                return String.valueOf(e.getMessage());
            }
        }

        // Rendre une page A4 (HTML -> PDF) et ouvrir la boite d'impression Android.
        @JavascriptInterface
        public void imprimer(String html, String titre) {
            // A WebView must be created on the UI thread.
            runOnUiThread(() -> {
                WebView vueImpression = new WebView(MainActivity.this);
                vueImpression.getSettings().setJavaScriptEnabled(false); // la page a imprimer ne lance aucun script
                vueImpression.setWebViewClient(new WebViewClient() {
                    // This flag ensures that a repeated onPageFinished never opens a second print
                    // dialog.
                    private boolean fait = false;
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (fait) {
                            return; // une seule impression meme en cas de second onPageFinished
                        }
                        fait = true;
                        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                        String nom = (titre != null && !titre.isEmpty()) ? titre : "ProjectBuilder";
                        pm.print(nom, view.createPrintDocumentAdapter(nom),
                                new PrintAttributes.Builder()
                                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                        .build());
                    }
                });
                // Without this field, the print WebView could be collected before the page
                // finishes loading. Each new print replaces the previous reference.
                impression = vueImpression; // garde une reference forte jusqu'a la fin du rendu
                // The base URL places the printed page on the app host, so its relative URLs
                // resolve against that host.
                vueImpression.loadDataWithBaseURL("https://" + HOTE + "/", html, "text/html", "utf-8", null);
            });
        }
    }
}
