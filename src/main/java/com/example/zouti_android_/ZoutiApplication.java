package com.example.zouti_android_;

import android.app.Application;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ZoutiApplication extends Application {

    static final String CONFIG_FILE = "config.txt";
    private static final String TAG = "ZoutiApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        // =========================================================================
        // WebView multi-processus sous Android 9+ (API 28+)
        // =========================================================================
        // Dans un processus secondaire, les données WebView sont isolées
        // grâce à un suffixe de dossier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                String processName = getProcessName();
                if (!getPackageName().equals(processName)) {
                    WebView.setDataDirectorySuffix("zouti_process");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error setting data directory suffix", e);
            }
        }

        // =========================================================================
        // Configuration du ServiceWorkerController
        // =========================================================================
        // Autorise l'accès aux fichiers et contenus et utilise le mode de cache par défaut.
        try {
            ServiceWorkerController swController = ServiceWorkerController.getInstance();
            ServiceWorkerWebSettings swSettings = swController.getServiceWorkerWebSettings();
            swSettings.setAllowContentAccess(true);
            swSettings.setAllowFileAccess(true);
            swSettings.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
            Log.d(TAG, "ServiceWorkerController configuré avec succès !");
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors de la configuration du ServiceWorkerController", e);
        }

        // =========================================================================
        // Pré-réchauffage de la WebView
        // =========================================================================
        // Une WebView fantôme créée sur le Main Thread force le chargement
        // du moteur WebView en mémoire.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                WebView dummyWebView = new WebView(getApplicationContext());
                dummyWebView.loadUrl("about:blank");
            } catch (Exception e) {
                Log.e(TAG, "Erreur lors du pré-réchauffage de la WebView", e);
            }
        });

        // =========================================================================
        // Activation du Cache HTTP sur le disque (HttpResponseCache)
        // =========================================================================
        // Installe un cache persistant de 50 Mo.
        try {
            File cacheDir = new File(getCacheDir(), "http_cache");
            long size = 50 * 1024 * 1024; // 50 Mo
            HttpResponseCache.install(cacheDir, size);
            Log.d(TAG, "Cache HTTP disque activé avec succès (50 Mo)");
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors de l'activation du cache HTTP disque", e);
        }

        // =========================================================================
        // Pré-connexion DNS/TLS vers l'URL de base enregistrée
        // =========================================================================
        String savedBaseUrl = readSavedBaseUrl();
        if (savedBaseUrl != null && !savedBaseUrl.isEmpty()) {
            Log.d(TAG, "Pré-connexion au sous-domaine entreprise : " + savedBaseUrl);
            preconnectDomain(savedBaseUrl);
        } else {
            preconnectDomain("https://app.example");
        }
    }

    String readSavedBaseUrl() {
        File configFile = new File(getFilesDir(), CONFIG_FILE);
        if (!configFile.exists()) {
            return null;
        }
        
        try (FileInputStream fis = new FileInputStream(configFile);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr)) {
            return br.readLine();
        } catch (Exception e) {
            Log.e(TAG, "Erreur de lecture de base URL dans l'application !", e);
            return null;
        }
    }

    /**
     * Pré-connexion SSL/HTTP en tâche de fond : résout le DNS, établit la connexion TCP
     * et effectue la poignée de main TLS.
     */
    public static void preconnectDomain(String urlStr) {
        if (urlStr == null || urlStr.isEmpty() || !urlStr.startsWith("http")) return;
        
        new Thread(() -> {
            try {
                URL url = new URL(urlStr);
                String host = url.getHost();

                // 1. Résolution DNS explicite et immédiate
                InetAddress.getByName(host);

                // 2. Ouverture de la connexion HTTP(S)
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile)");
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(2500);
                
                // Déclenche la connexion et le TLS handshake
                conn.connect();
                
                // Lit un petit morceau de la réponse
                try (InputStream is = conn.getInputStream()) {
                    byte[] buf = new byte[1024];
                    is.read(buf);
                } finally {
                    // Fermeture de la connexion pour libérer les ressources
                    conn.disconnect();
                }
                Log.d(TAG, "Pré-connexion SSL/DNS ultra-rapide réussie pour : " + host);
            } catch (Exception ignored) {}
        }).start();
    }
}
