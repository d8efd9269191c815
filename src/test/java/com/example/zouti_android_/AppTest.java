package com.example.zouti_android_;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Environment;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final ZoutiApplication app = (ZoutiApplication) RuntimeEnvironment.getApplication();

    private void saveUrl(String url) throws Exception {
        Files.write(new File(app.getFilesDir(), ZoutiApplication.CONFIG_FILE).toPath(), url.getBytes());
    }

    /** Démarre l'activité de lancement du manifeste, comme le lanceur d'Android. */
    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void appStartInstallsCacheAndPreconnectsToSavedUrl() throws Exception {
        assertNotNull(HttpResponseCache.getInstalled());
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            saveUrl("http://127.0.0.1:" + server.getLocalPort() + "/");
            app.onCreate();
            try (Socket socket = server.accept()) {
                assertTrue(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine().startsWith("GET / "));
            }
        }
    }

    @Test
    public void setupRefusesEmptyUrlThenSavesAndStartsMain() {
        Activity setup = Robolectric.setupActivity(SetupActivity.class);
        EditText field = setup.findViewById(R.id.setup_edit_text);
        field.setText("  ");
        setup.findViewById(R.id.save_url_button).performClick();
        assertNotNull(field.getError());
        assertNull(app.readSavedBaseUrl());

        field.setText(" https://site.example/ ");
        setup.findViewById(R.id.save_url_button).performClick();
        assertEquals("https://site.example/", app.readSavedBaseUrl());
        assertEquals(MainActivity.class.getName(), nextStarted(setup));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void mainOpensSetupWithoutUrlElseLoadsItWithBridge() throws Exception {
        Activity first = launch();
        assertEquals(SetupActivity.class.getName(), nextStarted(first));
        assertTrue(first.isFinishing());

        saveUrl("https://site.example/");
        WebView webView = launch().findViewById(R.id.webview);
        assertEquals("https://site.example/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void bridgeSavesSharesPrintsAndVibrates() throws Exception {
        saveUrl("https://site.example/");
        Activity main = launch();
        WebViewFeatures.WebAppInterface bridge = (WebViewFeatures.WebAppInterface) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("Android");

        bridge.saveBase64File("x", "note.txt");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Fichier illisible : note.txt", ShadowToast.getTextOfLatestToast());

        bridge.saveBase64File("data:text/plain;base64,Ym9uam91cg==", "note.txt");
        ShadowDialog.getLatestDialog().findViewById(R.id.option_save).performClick();
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "note.txt");
        assertEquals("bonjour", new String(Files.readAllBytes(file.toPath())));

        bridge.saveBase64File("Ym9uam91cg==", "note.txt");
        ShadowDialog.getLatestDialog().findViewById(R.id.option_share).performClick();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());

        // Sans service d'impression sous Robolectric, PrintManager le signale à chaque travail reçu
        bridge.saveBase64File("JVBERi0=", "doc.pdf");
        ShadowDialog.getLatestDialog().findViewById(R.id.option_print).performClick();
        bridge.print();
        assertEquals(2, ShadowLog.getLogsForTag("PrintManager").size());

        bridge.vibrate(40);
        assertEquals(40, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void injectCssEscapesQuotesBackslashesAndLineBreaks() throws Exception {
        saveUrl("https://site.example/");
        WebView webView = launch().findViewById(R.id.webview);
        new WebViewFeatures(webView.getContext(), webView).injectCSS("a::after{content:'\\2014'}\nb{}");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("style.innerHTML = 'a::after{content:\\'\\\\2014\\'} b{}';"));
    }
}
