package me.ellaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startLoadsThePlugin() {
    MainActivity activity = AppHost.launch();
    String reply = AppHost.call(activity, "getSession", "{}");
    System.out.println(reply);
    assertTrue(reply.contains("installId"));
  }
}
