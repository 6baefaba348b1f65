package me.ellaren.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import me.ellaren.app.presence.EllaRenGeofencePlugin;

/** The app's start: the Capacitor bridge with the EllaRen presence plugin. */
public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(EllaRenGeofencePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
