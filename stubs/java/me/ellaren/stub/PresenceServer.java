/*
 * Stand-in for the EllaRen presence API server, which is not to be had here: a small working server over https on
 * localhost that serves what the app's PresenceApi asks for, from its own state. Users (tokens) and their sites come
 * from a data file (stubs/presence-users.json); shifts live in memory while it runs.
 *
 *   GET  /api/native/state      enabled, sites, openShift, longShiftCheckAt
 *   POST /api/native/event      enter / exit / recheck / long_shift, answered with a reminder and a recheck; an exit
 *                               that occurred (occurredAt) before the shift began leaves it alone
 *   POST /api/native/check-in   opens a shift at a site the device stands in
 *   POST /api/native/check-out  closes the open shift
 *
 * Settings (system properties): presence.port (8443; 0 takes a free one), presence.users (the data file),
 * presence.keystore (stubs/localhost.p12, password changeit: the certificate for localhost).
 */
package me.ellaren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PresenceServer {
  /** Minutes until the app asks again whether a reminder still holds, and how many times it is repeated. */
  static final int RECHECK_MINUTES = 10;
  static final int RECHECK_ATTEMPTS = 3;

  private static final DateTimeFormatter ISO =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC);

  /** One signed-in worker: the sites from the data file, the open shift and the reminder that waits for a recheck. */
  private static final class User {
    final boolean enabled;
    final JSONArray sites;
    String shiftSiteId;
    long shiftStartMs;
    String reminderKind;
    String reminderSiteId;

    User(JSONObject data) {
      enabled = data.optBoolean("enabled", false);
      sites = data.optJSONArray("sites") != null ? data.optJSONArray("sites") : new JSONArray();
    }

    JSONObject site(String id) throws JSONException {
      for (int index = 0; index < sites.length(); index++) {
        if (sites.getJSONObject(index).optString("id").equals(id)) return sites.getJSONObject(index);
      }
      return null;
    }
  }

  private final Map<String, User> users = new HashMap<>();
  private final long longShiftMs;
  private final HttpsServer server;

  public PresenceServer(int port, String usersFile, String keystoreFile) throws Exception {
    JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(usersFile)), StandardCharsets.UTF_8));
    longShiftMs = (long) (data.optDouble("longShiftHours", 10) * 3_600_000);
    JSONArray list = data.getJSONArray("users");
    for (int index = 0; index < list.length(); index++) {
      users.put(list.getJSONObject(index).getString("token"), new User(list.getJSONObject(index)));
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystoreFile)) {
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/native/", this::handle);
    server.start();
  }

  /** The base URL the app's setSession takes. */
  public String url() {
    return "https://localhost:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    PresenceServer server = new PresenceServer(
        Integer.getInteger("presence.port", 8443),
        System.getProperty("presence.users", "stubs/presence-users.json"),
        System.getProperty("presence.keystore", "stubs/localhost.p12"));
    System.out.println("presence API stand-in at " + server.url());
  }

  private void handle(HttpExchange exchange) {
    int status = 200;
    String reply;
    try {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      User user = auth != null && auth.startsWith("Bearer ") ? users.get(auth.substring(7)) : null;
      String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
      byte[] raw = exchange.getRequestBody().readAllBytes();
      JSONObject body = raw.length > 0 ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
      JSONObject answer = null;
      if (user == null) {
        status = 401;
        reply = "{\"error\":\"unauthorized\"}";
      } else {
        synchronized (user) {
          switch (route) {
            case "GET /api/native/state": answer = state(user); break;
            case "POST /api/native/event": answer = event(user, body); break;
            case "POST /api/native/check-in": answer = checkIn(user, body); break;
            case "POST /api/native/check-out": answer = checkOut(user); break;
            default: status = 404;
          }
        }
        // A refused check-in or check-out is a conflict with the worker's state.
        if (answer != null && !answer.optBoolean("ok", true)) status = 409;
        reply = answer != null ? answer.toString() : "{\"error\":\"not found\"}";
      }
    } catch (Exception error) {
      status = 400;
      reply = "{\"error\":\"bad request\"}";
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    try (OutputStream out = exchange.getResponseBody()) {
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, bytes.length);
      out.write(bytes);
    } catch (Exception ignored) {
      // The app went away before the answer.
    }
  }

  private JSONObject state(User user) throws JSONException {
    JSONObject shift = user.shiftSiteId == null ? null
        : new JSONObject().put("siteId", user.shiftSiteId).put("startedAt", ISO.format(Instant.ofEpochMilli(user.shiftStartMs)));
    return new JSONObject()
        .put("enabled", user.enabled)
        .put("sites", user.sites)
        .put("openShift", shift == null ? JSONObject.NULL : shift)
        .put("longShiftCheckAt", shift == null ? JSONObject.NULL : ISO.format(Instant.ofEpochMilli(user.shiftStartMs + longShiftMs)));
  }

  private JSONObject event(User user, JSONObject body) throws JSONException {
    String kind = body.optString("kind");
    String siteId = body.isNull("siteId") ? null : body.optString("siteId");
    long at = body.has("occurredAt") ? Instant.parse(body.getString("occurredAt")).toEpochMilli() : System.currentTimeMillis();
    JSONObject reply = new JSONObject();
    if ("enter".equals(kind) && user.shiftSiteId == null && user.site(siteId) != null) {
      remind(user, reply, "start", siteId);
    } else if ("exit".equals(kind) && siteId != null && siteId.equals(user.shiftSiteId) && at >= user.shiftStartMs) {
      remind(user, reply, "still_open", siteId);
    } else if ("recheck".equals(kind) && user.reminderKind != null) {
      if (!stillHolds(user, body)) {
        user.reminderKind = null;
        reply.put("stateChanged", true);
      } else if (body.optInt("attempt", 0) < RECHECK_ATTEMPTS) {
        remind(user, reply, user.reminderKind, user.reminderSiteId);
      }
    } else if ("long_shift".equals(kind) && user.shiftSiteId != null
        && System.currentTimeMillis() - user.shiftStartMs >= longShiftMs) {
      reply.put("notification", reminder("long_shift", user.shiftSiteId, "Darbs turpinās ilgi",
          "Darbs sākts plkst. " + CLOCK.format(Instant.ofEpochMilli(user.shiftStartMs)) + " UTC. Vai aizmirsi to beigt?"));
    }
    return reply;
  }

  /**
   * A start reminder holds while no shift is open and the device is not seen away from the site; a still-open one
   * while the shift at that site is open and the device is not seen back at it.
   */
  private boolean stillHolds(User user, JSONObject body) throws JSONException {
    JSONObject site = user.site(user.reminderSiteId);
    if ("start".equals(user.reminderKind)) return user.shiftSiteId == null && !outside(site, body);
    return user.reminderSiteId.equals(user.shiftSiteId) && (body.isNull("lat") || outside(site, body));
  }

  private void remind(User user, JSONObject reply, String kind, String siteId) throws JSONException {
    user.reminderKind = kind;
    user.reminderSiteId = siteId;
    String name = user.site(siteId).optString("name", siteId);
    reply.put("notification", "start".equals(kind)
        ? reminder("start", siteId, "Esi objektā " + name, "Vai sāc darbu?")
        : reminder("still_open", siteId, "Aizbrauci no objekta " + name, "Darbs vēl nav beigts. Vai beidz darbu?"));
    reply.put("recheckInMinutes", RECHECK_MINUTES);
  }

  private static JSONObject reminder(String kind, String siteId, String title, String body) throws JSONException {
    return new JSONObject()
        .put("kind", kind)
        .put("action", "start".equals(kind) ? "check-in" : "check-out")
        .put("siteId", siteId)
        .put("title", title)
        .put("body", body);
  }

  private JSONObject checkIn(User user, JSONObject body) throws JSONException {
    JSONObject site = user.site(body.isNull("siteId") ? null : body.optString("siteId"));
    if (user.shiftSiteId != null) return failure("Darbs jau ir sākts.");
    if (site == null) return failure("Objekts nav atrasts.");
    if (body.isNull("lat") || body.isNull("lon")) return failure("Nav zināma atrašanās vieta.");
    if (outside(site, body)) return failure("Tu neesi objektā " + site.optString("name", site.optString("id")) + ".");
    user.shiftSiteId = site.getString("id");
    user.shiftStartMs = System.currentTimeMillis();
    return new JSONObject().put("ok", true).put("message",
        "Darbs sākts objektā " + site.optString("name", user.shiftSiteId) + " plkst. " + CLOCK.format(Instant.now()) + " UTC.");
  }

  private JSONObject checkOut(User user) throws JSONException {
    if (user.shiftSiteId == null) return failure("Nav sākta darba.");
    long minutes = (System.currentTimeMillis() - user.shiftStartMs) / 60_000;
    user.shiftSiteId = null;
    return new JSONObject().put("ok", true).put("message", "Darbs beigts. Nostrādāts " + minutes / 60 + " h " + minutes % 60 + " min.");
  }

  private static JSONObject failure(String message) throws JSONException {
    return new JSONObject().put("ok", false).put("message", message);
  }

  /** True when the body carries a location farther from the site than its radius. */
  private static boolean outside(JSONObject site, JSONObject body) {
    if (body.isNull("lat") || body.isNull("lon")) return false;
    double lat1 = Math.toRadians(site.optDouble("latitude"));
    double lat2 = Math.toRadians(body.optDouble("lat"));
    double dLat = lat2 - lat1;
    double dLon = Math.toRadians(body.optDouble("lon") - site.optDouble("longitude"));
    double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6_371_000 * Math.asin(Math.sqrt(a)) > site.optDouble("radiusM", 100);
  }
}
