/*
 * Bridges page scripts and native code in a WebView. The constructor registers a WebAppInterface
 * under the name "Android", so page scripts can call its annotated methods as Android.method(...).
 * injectCSS and injectJavaScript run scripts in the page from native code. Save, print and vibrate
 * requests are handed to the hosting activity, and are silently dropped when the context is not a
 * MainActivity.
 */
package com.example.zouti_android_;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class WebViewFeatures {

    private final Context context;
    private final WebView webView;

    public WebViewFeatures(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        // Android makes a newly added interface visible to scripts only after the next page load,
        // so build this object before loading the first URL.
        setupJavaScriptInterface();
    }

    private void setupJavaScriptInterface() {
        // Ajoute l'interface JavaScript à la WebView
        webView.addJavascriptInterface(new WebAppInterface(context), "Android");
    }

    // Injection CSS personnalisée
    public void injectCSS(String css) {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled.
        // Single quotes are escaped because the CSS sits inside a single-quoted JS literal, and
        // CR/LF become spaces because a raw line break would end that literal; for example, a'b
        // becomes a\'b.
        String js = "(function() {" +
                "var parent = document.getElementsByTagName('head') || document.getElementsByTagName('html');" +
                "var style = document.createElement('style');" +
                "style.type = 'text/css';" +
                "style.innerHTML = '" + css.replace("\\", "\\\\").replace("'", "\\'").replace("\r", " ").replace("\n", " ") + "';" +
                "if (parent && parent.length > 0) {" +
                "   parent[0].appendChild(style);" +
                "}" +
                "})()";

        // post runs evaluateJavascript on the view's thread, so callers on any thread can use
        // this; the null callback discards the script's result.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    // Injection JavaScript personnalisée
    public void injectJavaScript(String js) {
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    // Configuration simple du JavaScript (activation/désactivation)
    public void setJavaScriptEnabled(boolean enabled) {
        webView.getSettings().setJavaScriptEnabled(enabled);
    }

    // Configuration de la gestion du User-Agent
    public void setUserAgent(String userAgent) {
         // Définit une chaîne User-Agent personnalisée
         webView.getSettings().setUserAgentString(userAgent);
    }

    // Classe interne pour l'interface JavaScript
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        // Retourne le User-Agent de la WebView
        @JavascriptInterface
        public String getUserAgent() {
            // Récupère le User-Agent
            return webView.getSettings().getUserAgentString();
        }

        @JavascriptInterface
        public void saveBase64File(String base64Data, String fileName) {
            Log.d("WebViewFeatures", "saveBase64File redirigé vers MainActivity : " + fileName);
            // The cast is guarded, so with any other context type the request is only logged.
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).saveBase64FileRequested(base64Data, fileName);
            }
        }

        @JavascriptInterface
        public void print() {
            Log.d("WebViewFeatures", "print redirigé vers MainActivity");
            // Delegates to printDocument so both script-facing names behave the same.
            printDocument();
        }

        @JavascriptInterface
        public void printDocument() {
            Log.d("WebViewFeatures", "printDocument redirigé vers MainActivity");
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).printWebView();
            }
        }

        @JavascriptInterface
        public void vibrate(int milliseconds) {
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).triggerHapticFeedback(milliseconds);
            }
        }

        @JavascriptInterface
        public void hello() {
            // Utiliser un Handler pour assurer que le Toast s'exécute sur le Thread UI
            new Handler(Looper.getMainLooper()).post(() -> {
                 Toast.makeText(mContext, "L'interface Android fonctionne !", Toast.LENGTH_SHORT).show();
            });
        }
    }
}
