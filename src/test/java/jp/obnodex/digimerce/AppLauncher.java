package jp.obnodex.digimerce;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obnodex.digimerce.activity.MainActivity;
import jp.obnodex.digimerce.fcm.FcmManager;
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
            Robolectric.buildService(FcmManager.class).create().get().onTokenRefresh();

            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            String url = System.getProperty("url", "");
            if (!url.isEmpty()) {
                intent.putExtra(MainActivity.INTENT_KEY_URL, url);
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            WebView webView = activity.findViewById(R.id.webView);
            String loaded = shadowOf(webView).getLastLoadedUrl();
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onPageStarted(webView, loaded, null);
            client.onPageFinished(webView, loaded);
            shadowOf(Looper.getMainLooper()).idle();

            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            System.out.println("web view URL: " + loaded);
            System.out.println("menu button: " + shown(activity.findViewById(R.id.menuButton)));
            System.out.println("purchase-list button: " + shown(activity.findViewById(R.id.buttonMoveToHome)));
            System.out.println("push opt-in popup: " + (popup != null && popup.isShowing() ? "shown" : "not shown"));
        } finally {
            server.stop();
        }
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
