package me.ellaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's part around the app under Robolectric: a WebView package for the bridge, the launch of MainActivity,
 * and the web layer's calls to the plugin through the bridge.
 */
public final class AppHost {
  private static int callbackId;

  private AppHost() {}

  public static MainActivity launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts a plugin call as the web layer does and returns the JavaScript the bridge answered with. */
  public static String call(MainActivity activity, String method, String options) {
    WebView webView = activity.getBridge().getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\"EllaRenGeofence\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if ("CapacitorPlugins".equals(looper.getThread().getName())) shadowOf(looper).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }
}
