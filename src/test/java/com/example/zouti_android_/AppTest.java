/*
 * Robolectric tests that go through the app as a user would: saving the URL, launching through the
 * manifest's launcher activity, calling the "Android" JavaScript bridge, pressing the bar and
 * menu, and following page-load callbacks. The helpers write the configuration file directly,
 * resolve and launch the launcher activity, and pop the next intent that an activity started. Most
 * assertions read Robolectric shadows such as toasts, dialogs, logs and WebView history.
 */
package com.example.zouti_android_;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String URL = "https://site.example/";
    private final ZoutiApplication app = (ZoutiApplication) RuntimeEnvironment.getApplication();

    private void saveUrl(String url) throws Exception {
        // The URL is written with no trailing newline, and readSavedBaseUrl is still expected to
        // return it unchanged.
        Files.write(new File(app.getFilesDir(), ZoutiApplication.CONFIG_FILE).toPath(), url.getBytes());
    }

    /** Démarre l'activité de lancement du manifeste, comme le lanceur d'Android. */
    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume, so listeners and the first
        // loadUrl have already happened.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private Intent started(Activity activity) {
        // Each call removes the intent it returns, so repeated calls walk backwards through the
        // activities started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void appStartInstallsCacheAndPreconnectsToSavedUrl() throws Exception {
        assertNotNull(HttpResponseCache.getInstalled());
        // Port 0 asks for any free port, and binding to loopback with a backlog of 1 keeps the
        // server local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The timeout makes accept fail after ten seconds instead of hanging if no request
            // arrives.
            server.setSoTimeout(10000);
            saveUrl("http://127.0.0.1:" + server.getLocalPort() + "/");
            // onCreate is called again because the URL is saved only after the application has
            // already started.
            app.onCreate();
            try (Socket socket = server.accept()) {
                assertEquals("GET / HTTP/1.1", new Scanner(socket.getInputStream()).nextLine());
            }
        }
    }

    @Test
    public void setupRefusesEmptyUrlThenSavesAndStartsMain() {
        Activity setup = Robolectric.setupActivity(SetupActivity.class);
        EditText field = setup.findViewById(R.id.setup_edit_text);
        click(setup, R.id.save_url_button);
        assertNotNull(field.getError());
        // The empty attempt must leave no saved URL behind.
        assertNull(app.readSavedBaseUrl());

        field.setText(" " + URL);
        click(setup, R.id.save_url_button);
        assertEquals(URL, app.readSavedBaseUrl());
        assertEquals(MainActivity.class.getName(), started(setup).getComponent().getClassName());
    }

    @Test
    public void mainStartsSetupOrLoadsSavedUrlWithBridgeAndCss() throws Exception {
        // With no saved URL, the launcher activity must immediately redirect to SetupActivity.
        assertEquals(SetupActivity.class.getName(), started(launch()).getComponent().getClassName());
        saveUrl(URL);
        WebView webView = launch().findViewById(R.id.webview);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // L'injection CSS passe par webView.post, exécuté une fois la WebView attachée
        new WebViewFeatures(webView.getContext(), webView).injectCSS("a::after{content:'\\2014'}\nb{}");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("style.innerHTML = 'a::after{content:\\'\\\\2014\\'} b{}';"));
    }

    @Test
    public void bridgeSavesSharesPrintsAndVibrates() throws Exception {
        saveUrl(URL);
        Activity main = launch();
        WebViewFeatures.WebAppInterface bridge = (WebViewFeatures.WebAppInterface) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("Android");
        // "x" is not valid Base64, so the decode fails and only the error toast appears.
        bridge.saveBase64File("x", "note.txt");
        assertEquals("Fichier illisible : note.txt", ShadowToast.getTextOfLatestToast());

        bridge.saveBase64File("data:text/plain;base64,Ym9uam91cg==", "note.txt");
        ShadowDialog.getLatestDialog().findViewById(R.id.option_save).performClick();
        assertEquals("bonjour", new String(Files.readAllBytes(new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "note.txt").toPath())));
        // Without a "data:" prefix there is no comma, so the whole string is decoded.
        bridge.saveBase64File("Ym9uam91cg==", "note.txt");
        ShadowDialog.getLatestDialog().findViewById(R.id.option_share).performClick();
        Intent send = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the real send intent, whose type comes from the ".txt" extension.
        assertEquals("text/plain", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://"));

        // Sans service d'impression sous Robolectric, PrintManager journalise chaque travail reçu
        bridge.saveBase64File("JVBERi0=", "doc.pdf");
        ShadowDialog.getLatestDialog().findViewById(R.id.option_print).performClick();
        bridge.print();
        // Two jobs are expected: one from the dialog's print option and one from bridge.print.
        assertEquals(2, ShadowLog.getLogsForTag("PrintManager").size());
        bridge.vibrate(40);
        assertEquals(40, shadowOf(main.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void barAndMenuNavigateShareClearCacheAndOpenSettings() throws Exception {
        saveUrl(URL);
        Activity main = launch();
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.webview));
        click(main, R.id.btn_back);
        // With an empty history, canGoBack is false, so the back button does nothing.
        assertEquals(0, web.getGoBackInvocations());
        web.pushEntryToHistory(URL);
        web.pushEntryToHistory(URL + "b");
        click(main, R.id.btn_back);
        click(main, R.id.btn_forward);
        click(main, R.id.btn_refresh);
        // The counts are non-negative, so a product of 1 means back, forward and reload each ran
        // exactly once.
        assertEquals(1, web.getGoBackInvocations() * web.getGoForwardInvocations() * web.getReloadInvocations());
        click(main, R.id.btn_home);
        assertEquals(URL, web.getLastLoadedUrl());
        click(main, R.id.btn_share_url);
        assertEquals(URL, started(main).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        click(main, R.id.btn_clear_cache);
        assertTrue(web.didClearCacheIncludeDiskFiles());

        click(main, R.id.btn_panel);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int id : new int[] {R.id.menu_share, R.id.menu_clear_cache, R.id.menu_settings}) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        }
        // Les activités démarrées se lisent de la dernière à la première
        assertEquals(SetupActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals(Intent.ACTION_CHOOSER, started(main).getAction());
        // The two toasts come from the cache button and the cache menu item. Share and settings do
        // not show a toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void progressBarAndLoaderFollowThePage() throws Exception {
        saveUrl(URL);
        Activity main = launch();
        WebView webView = main.findViewById(R.id.webview);
        ProgressBar progress = main.findViewById(R.id.progress_bar);
        View loader = main.findViewById(R.id.center_loader);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
        // Refreshing is forced on so that onPageFinished can be checked to turn it off.
        swipe.setRefreshing(true);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        // At 40% the page is still loading, so both the loader and the bar must be on screen.
        assertTrue(loader.isShown() && progress.isShown());

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        // Progress 100 hides the bar, and onPageFinished hides the loader and stops the refresh
        // spinner.
        assertFalse(loader.isShown() || progress.isShown() || swipe.isRefreshing());
    }
}
