/*
 * Hosts the configured site in a WebView with a navigation bar, a popup menu, a progress bar, a
 * central loader and pull-to-refresh. If no base URL has been saved, it hands over to
 * SetupActivity instead. Its public methods are entered from the JavaScript bridge. Each one moves
 * its work onto the UI thread with runOnUiThread. A received file goes from
 * saveBase64FileRequested to showFileOptions, which writes it through writeDownload or sends it to
 * print, the helper that printWebView also uses.
 */
package com.example.zouti_android_;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sans URL de base enregistrée, on passe par l'écran de configuration
        String baseUrl = ((ZoutiApplication) getApplication()).readSavedBaseUrl();
        // A null or empty URL is treated as "not configured". The early return comes before
        // setContentView, so webView stays null and none of the listeners are installed for this
        // finished instance.
        if (baseUrl == null || baseUrl.isEmpty()) {
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }

        // =========================================================================
        // WebView : interface JavaScript "Android", JavaScript et DOM storage
        // =========================================================================
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        // The tests expect JavaScript to be enabled and a JavaScript interface named "Android" to
        // be present once this setup has run.
        new WebViewFeatures(this, webView).setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Chargement : barre de progression, loader central, tirer pour rafraîchir
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        View centerLoader = findViewById(R.id.center_loader);
        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipe_refresh);
        // Pull-to-refresh only triggers a reload. The spinner it starts is stopped in
        // onPageFinished below.
        swipeRefresh.setOnRefreshListener(webView::reload);
        // Les liens s'ouvrent dans l'application
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // The central loader is shown for each page load and hidden again when that page
                // finishes, so it covers in-app link navigation too.
                centerLoader.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                centerLoader.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar is visible only while loading is incomplete. For example, 40 leaves it
                // visible at 40%, and 100 hides it.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        // =========================================================================
        // Barre de navigation et menu du panneau
        // =========================================================================
        findViewById(R.id.btn_back).setOnClickListener(v -> {
            if (webView.canGoBack()) webView.goBack();
        });
        findViewById(R.id.btn_forward).setOnClickListener(v -> {
            if (webView.canGoForward()) webView.goForward();
        });
        // Home reloads the URL read when this activity was created. A URL saved later from
        // settings does not change this listener.
        findViewById(R.id.btn_home).setOnClickListener(v -> webView.loadUrl(baseUrl));
        findViewById(R.id.btn_refresh).setOnClickListener(v -> webView.reload());
        findViewById(R.id.btn_share_url).setOnClickListener(v -> shareCurrentUrl());
        findViewById(R.id.btn_clear_cache).setOnClickListener(v -> clearCache());
        findViewById(R.id.btn_panel).setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(this, v);
            popup.inflate(R.menu.main_menu);
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.menu_share) shareCurrentUrl();
                else if (item.getItemId() == R.id.menu_clear_cache) clearCache();
                else if (item.getItemId() == R.id.menu_settings) startActivity(new Intent(this, SetupActivity.class));
                return true;
            });
            popup.show();
        });

        webView.loadUrl(baseUrl);
    }

    private void shareCurrentUrl() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    private void clearCache() {
        // Passing true also removes the cached files on disk, not only the in-memory cache.
        webView.clearCache(true);
        Toast.makeText(this, "Cache vidé", Toast.LENGTH_SHORT).show();
    }

    // =========================================================================
    // Appels de l'interface JavaScript (thread du pont -> thread UI)
    // =========================================================================
    public void triggerHapticFeedback(int milliseconds) {
        // Any failure, such as a missing vibrator service, is caught and logged rather than sent
        // back to the bridge thread.
        runOnUiThread(() -> {
            try {
                Vibrator vibrator = getSystemService(Vibrator.class);
                // API 26 and later use a one-shot effect at the default amplitude. Older releases
                // fall back to the plain duration call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(milliseconds);
                }
            } catch (Exception e) {
                Log.e(TAG, "Erreur lors de la vibration", e);
            }
        });
    }

    public void printWebView() {
        // The app name serves as both the print job name and the document name given to the
        // WebView adapter.
        runOnUiThread(() -> print(getString(R.string.app_name), webView.createPrintDocumentAdapter(getString(R.string.app_name))));
    }

    public void saveBase64FileRequested(String base64Data, String fileName) {
        runOnUiThread(() -> {
            byte[] bytes;
            try {
                // Pour une URL data:, seule la partie après la première virgule est décodée
                bytes = Base64.decode(base64Data.substring(base64Data.indexOf(',') + 1), Base64.DEFAULT);
            } catch (Exception e) {
                Log.e(TAG, "Erreur de décodage du fichier : " + fileName, e);
                Toast.makeText(this, "Fichier illisible : " + fileName, Toast.LENGTH_SHORT).show();
                return;
            }
            // The options dialog is reached only after decoding has succeeded.
            showFileOptions(bytes, fileName);
        });
    }

    // Fichier reçu : enregistrer, partager ou imprimer
    private void showFileOptions(byte[] bytes, String fileName) {
        View view = getLayoutInflater().inflate(R.layout.dialog_file_options, null);
        ((TextView) view.findViewById(R.id.dialog_file_name)).setText(fileName);
        // show() returns the dialog, so each option can dismiss it before acting.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();

        view.findViewById(R.id.option_save).setOnClickListener(v -> {
            dialog.dismiss();
            // A failed write already shows its own toast inside writeDownload, so only success is
            // reported here.
            File file = writeDownload(bytes, fileName);
            if (file != null) {
                Toast.makeText(this, "Fichier enregistré : " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }
        });
        view.findViewById(R.id.option_share).setOnClickListener(v -> {
            dialog.dismiss();
            File file = writeDownload(bytes, fileName);
            if (file == null) return;
            // The MIME type is guessed from the file extension (for example, "note.txt" gives
            // text/plain). Octet-stream is used when the extension is unknown.
            String type = java.net.URLConnection.guessContentTypeFromName(fileName);
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType(type != null ? type : "application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        });
        view.findViewById(R.id.option_print).setOnClickListener(v -> {
            dialog.dismiss();
            print(fileName, new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                    // A single document named after the file is reported with no page count.
                    // Passing true marks the layout as changed, so onWrite follows.
                    callback.onLayoutFinished(new android.print.PrintDocumentInfo.Builder(fileName).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                    // The decoded bytes are copied unchanged into the print destination, and
                    // ALL_PAGES is reported whatever range was requested. Any write error is
                    // passed back to the print system through onWriteFailed.
                    try (FileOutputStream fos = new FileOutputStream(destination.getFileDescriptor())) {
                        fos.write(bytes);
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (Exception e) {
                        Log.e(TAG, "Erreur lors de l'impression du fichier : " + fileName, e);
                        callback.onWriteFailed(e.getMessage());
                    }
                }
            });
        });
    }

    private File writeDownload(byte[] bytes, String fileName) {
        // The file goes in the app's own external Downloads directory under the name it was given.
        // An existing file with that name is truncated and overwritten.
        File file = new File(getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
            return file;
        } catch (Exception e) {
            Log.e(TAG, "Erreur d'écriture du fichier : " + fileName, e);
            Toast.makeText(this, "Impossible d'enregistrer " + fileName, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    private void print(String jobName, PrintDocumentAdapter adapter) {
        try {
            // Null attributes let the print system pick defaults. A failure is only logged and the
            // user is not told.
            getSystemService(android.print.PrintManager.class).print(jobName, adapter, null);
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors de l'impression : " + jobName, e);
        }
    }
}
