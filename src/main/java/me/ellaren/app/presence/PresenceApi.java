/*
 * Sends JSON requests to a path under the stored base URL, authenticated with the stored bearer
 * token, and wraps the status and parsed body in a Response. Calls block on network I/O. With no
 * stored token, a 401 is returned without any network call. A real 401 clears the stored session,
 * so callers handle both cases the same way through unauthorized.
 */
package me.ellaren.app.presence;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Small HTTP client for the EllaRen native presence API (Bearer token sessions). */
public final class PresenceApi {
  public static final class Response {
    public final int status;
    /**
     * An empty object when the body was missing or not JSON.
     */
    public final JSONObject body;

    Response(int status, JSONObject body) {
      this.status = status;
      this.body = body;
    }

    public boolean ok() {
      return status >= 200 && status < 300;
    }

    public boolean unauthorized() {
      return status == 401;
    }
  }

  private final PresenceStore store;

  public PresenceApi(Context context) {
    this.store = new PresenceStore(context);
  }

  public Response get(String path) throws Exception {
    return request("GET", path, null);
  }

  public Response post(String path, JSONObject body) throws Exception {
    return request("POST", path, body);
  }

  private Response request(String method, String path, JSONObject body) throws Exception {
    String token = store.token();
    // A synthetic 401 sends callers down their sign-in path without contacting the server.
    if (token == null) return new Response(401, new JSONObject());
    URL url = new URL(store.baseUrl() + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod(method);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(20000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("Accept", "application/json");
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Content-Length comes from the UTF-8 byte count, not the character count; for example,
        // "ā" counts as 2 bytes.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(bytes);
        }
      }
      int status = connection.getResponseCode();
      // For status 400 and above the body is in the error stream, which may be null.
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      JSONObject json = new JSONObject();
      if (stream != null) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
          String line;
          while ((line = reader.readLine()) != null) text.append(line);
        }
        if (text.length() > 0) {
          try {
            json = new JSONObject(text.toString());
          } catch (Exception ignored) {
            // Non-JSON body; keep empty object.
          }
        }
      }
      // After this, token() returns null, so later requests get the synthetic 401 until a new
      // session is saved.
      if (status == 401) store.clearSession();
      return new Response(status, json);
    } finally {
      connection.disconnect();
    }
  }
}
