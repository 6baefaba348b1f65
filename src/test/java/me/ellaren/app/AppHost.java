package me.ellaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's part around the app under Robolectric: a WebView package and a network, the launch of MainActivity,
 * and the web layer's calls to the plugin through the bridge.
 */
public final class AppHost {
  private static int callbackId;
  private static ExecutorService workers;

  private AppHost() {}

  /** The phone's WebView package and network. */
  public static void prepare() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // A validated network, as WorkManager's network constraint reads it from Android 8 on.
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
  }

  /**
   * WorkManager's workers on a background executor, as on a phone, and its own bookkeeping done at once, so that
   * what a call queues or cancels is there when it returns; the tests release the work with runWork.
   */
  public static void testWorkManager() {
    workers = Executors.newSingleThreadExecutor();
    WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
        new Configuration.Builder().setExecutor(workers).setTaskExecutor(new SynchronousExecutor()).build(),
        WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
  }

  /** Runs each queued one-time request of the worker once, its network and delay taken as met, then delivers what it posted. */
  public static void runWork(Class<?> worker) throws Exception {
    WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
    for (WorkInfo queued : work.getWorkInfosByTag(worker.getName()).get()) {
      if (queued.getState() != WorkInfo.State.ENQUEUED || queued.getPeriodicityInfo() != null) continue;
      WorkManagerTestInitHelper.getTestDriver().setAllConstraintsMet(queued.getId());
      WorkManagerTestInitHelper.getTestDriver().setInitialDelayMet(queued.getId());
      for (int tries = 0; tries < 200; tries++) {
        shadowOf(Looper.getMainLooper()).idle();
        WorkInfo now = work.getWorkInfoById(queued.getId()).get();
        boolean retried = now.getState() == WorkInfo.State.ENQUEUED && now.getRunAttemptCount() > queued.getRunAttemptCount();
        if (now.getState().isFinished() || retried) break;
        Thread.sleep(50);
      }
      // The worker's thread has handed its end to the main thread before the next work starts: run side by side,
      // the two can lock each other out in WorkManager.
      workers.submit(() -> {}).get();
      shadowOf(Looper.getMainLooper()).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** True when the unique work waits in the queue. */
  public static boolean queued(String uniqueName) throws Exception {
    List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(uniqueName).get();
    return !work.isEmpty() && work.get(0).getState() == WorkInfo.State.ENQUEUED;
  }

  public static MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts a plugin call as the web layer does and returns the JavaScript the bridge answered with. */
  public static String call(MainActivity activity, String method, String options) {
    WebView webView = activity.getBridge().getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\"EllaRenGeofence\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return reply(activity);
  }

  /** Lets the bridge's plugin thread and the main thread finish, and returns the JavaScript last sent to the web layer. */
  public static String reply(MainActivity activity) {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if ("CapacitorPlugins".equals(looper.getThread().getName())) shadowOf(looper).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
  }
}
