package jp.obnodex.digimerce;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obnodex.digimerce.activity.MainActivity;
import jp.obnodex.digimerce.fcm.FcmManager;
import jp.obnodex.digimerce.view.CustomWebView;
import webapi.WebApiServer;

/**
 * Starts the app on its host here, Robolectric: mvn test -Dtest=AppLauncher [-Durl=URL].
 * It does the host's part only: the web-API stand-in, Firebase's token delivery, the launcher
 * intent, the web view's page events for the URL it was given, and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        WebApiServer server = new WebApiServer();
        server.start();
        try {
            // This delivers a token the way Firebase would, before the activity starts.
            Robolectric.buildService(FcmManager.class).create().get().onTokenRefresh();

            // An empty -Durl means no URL extra, so the activity picks its default page.
            String url = System.getProperty("url", "");
            MainActivity activity = AppTestBase.startMain(url.isEmpty() ? null : url);
            CustomWebView webView = AppTestBase.webView(activity);
            String loaded = shadowOf(webView).getLastLoadedUrl();
            // This plays the page events for whatever URL the activity loaded. With null html,
            // HtmlReader is never given markup.
            AppTestBase.loadPage(webView, loaded, null);
            // Runs the posted work so the button and popup states are settled before they are
            // printed.
            shadowOf(Looper.getMainLooper()).idle();

            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            System.out.println("web view URL: " + loaded);
            System.out.println("menu button: " + shown(activity.findViewById(R.id.menuButton)));
            System.out.println("purchase-list button: " + shown(activity.findViewById(R.id.buttonMoveToHome)));
            System.out.println("push opt-in popup: " + (popup != null && popup.isShowing() ? "shown" : "not shown"));
        } finally {
            // The server is stopped even when startup throws, so it does not outlive the run.
            server.stop();
        }
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
