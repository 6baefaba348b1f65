package me.ellaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Android's part done by Robolectric and AppHost (WorkManager's startup provider, the WebView
 * package), then the real MainActivity. Prints the plugins its bridge loaded and the plugin's getStatus reply. With
 * ellaren.token set, it first signs in through the bridge as the web layer does, against ellaren.baseUrl, and waits
 * for the state sync that this queues.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Launch.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    AppHost.prepare();
    Robolectric.setupContentProvider(InitializationProvider.class, "me.ellaren.app.androidx-startup");
    MainActivity activity = AppHost.launch();
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    System.out.println("plugins: " + ((Map<?, ?>) plugins.get(activity.getBridge())).keySet());

    String token = System.getProperty("ellaren.token", "");
    if (!token.isEmpty()) {
      String session = new JSONObject().put("token", token).put("baseUrl", System.getProperty("ellaren.baseUrl")).toString();
      System.out.println("setSession: " + AppHost.call(activity, "setSession", session));
      WorkManager work = WorkManager.getInstance(activity);
      for (int tries = 0; tries < 300; tries++) {
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> sync = work.getWorkInfosForUniqueWork("presence-sync").get();
        if (!sync.isEmpty() && sync.get(0).getState().isFinished()) break;
        Thread.sleep(100);
      }
    }
    System.out.println("getStatus: " + AppHost.call(activity, "getStatus", "{}"));
  }
}
