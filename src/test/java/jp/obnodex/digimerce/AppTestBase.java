/*
 * Base class for the Robolectric tests. Before each test it routes AsyncTask background work into
 * a paused executor and starts a WebApiServer, and after each test it stops both. Helpers start
 * MainActivity from its launcher intent, replay a page load through the web view's client by hand,
 * and find menu buttons by their text. drain runs queued main-looper work and background work
 * until both are empty.
 */
package jp.obnodex.digimerce;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;

import jp.obnodex.digimerce.activity.MainActivity;
import jp.obnodex.digimerce.view.CustomWebView;
import webapi.WebApiServer;

/** Shared set-up: the web-API stand-in runs, and AsyncTasks run when drain() is called. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String TOP = "https://www.keiba-app.example/w/top.html";

    protected final WebApiServer server = new WebApiServer();
    /**
     * AsyncTask background work waits here until runAll is called, so tests decide when results
     * arrive.
     */
    private final PausedExecutorService mExecutor = new PausedExecutorService();
    private boolean mServerUp;

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(mExecutor);
        server.start();
        // Tracks the server so that stopServer can be called by a test and again in tearDown
        // without stopping twice.
        mServerUp = true;
    }

    protected void stopServer() {
        if (mServerUp) {
            server.stop();
            mServerUp = false;
        }
    }

    @After
    public void tearDown() {
        stopServer();
        mExecutor.shutdown();
    }

    /** Runs the main looper and the AsyncTasks until neither has work left. */
    protected void drain() {
        // Idling the looper can queue background tasks, and finishing them posts results back to
        // the looper, so the loop repeats until runAll finds nothing left to run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (mExecutor.runAll() > 0);
    }

    /** Starts MainActivity from the launcher intent, with the URL as INTENT_KEY_URL when given. */
    protected static MainActivity startMain(String url) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (url != null) {
            intent.putExtra(MainActivity.INTENT_KEY_URL, url);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Flushes work the activity posted during setup before the tests inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static CustomWebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Does the web engine's part for a page: its events and, when it asks, its markup. */
    protected static void loadPage(CustomWebView view, String url, String html) throws Exception {
        view.loadUrl(url);
        // The shadow web view records loadUrl but fires no client events, so onPageStarted and
        // onPageFinished are called here by hand.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        String last = shadowOf(view).getLastLoadedUrl();
        // The last URL turns into a javascript: one only when onPageFinished injected the reader
        // script, that is, for top pages.
        if (html != null && last.startsWith("javascript:")) {
            Object reader = shadowOf(view).getJavascriptInterface("HtmlReader");
            // Reflection is needed because HtmlReader is a package-private inner class in another
            // package; the call runs synchronously on the test thread.
            Method read = reader.getClass().getMethod("read", String.class);
            read.setAccessible(true);
            read.invoke(reader, html);
        }
    }

    /** The menu's button whose text is the given string, shown or not. */
    protected static Button menuItem(MainActivity activity, int textResId) {
        return find(activity.findViewById(R.id.baseLayout), activity.getString(textResId));
    }

    /**
     * Searches depth-first in child order and returns the first button whose text equals the
     * string exactly, or null, which tests use to assert that an item is absent.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
