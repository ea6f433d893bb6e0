/*
 * Stand-in for the WorkHub server, which can't be had here: a small HTTPS server on 127.0.0.1:443
 * (stubs/hosts maps portal.example to this machine; stubs/workhub.p12, password "workhub", holds
 * its self-signed certificate) serving /api/member-location/* for one signed-in member. It keeps
 * that member's pending offer and active session, the points uploaded, and each request received.
 */
package workhub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkHubServer {
  private static final String API = "/api/member-location/";
  private static final char[] PASSWORD = "workhub".toCharArray();
  private static HttpsServer server;
  /** The member's pending offer, 64 lowercase hex; null when none is pending. */
  public static volatile String account;
  /** Device proof of the member's active session; null when none is active. */
  public static volatile String session;
  /** Points received by upload, in order. */
  public static final List<JSONObject> points = new CopyOnWriteArrayList<>();
  /** Each request received, as "METHOD action status". */
  public static final List<String> received = new CopyOnWriteArrayList<>();

  public static synchronized void start() throws IOException, GeneralSecurityException {
    if (server != null) return;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("stubs/workhub.p12")) { keys.load(input, PASSWORD); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext(API, WorkHubServer::handle);
    server.start();
  }

  public static synchronized void stop() {
    if (server != null) server.stop(0);
    server = null;
  }

  public static void reset() {
    account = null;
    session = null;
    points.clear();
    received.clear();
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String action = exchange.getRequestURI().getPath().substring(API.length());
    String method = exchange.getRequestMethod();
    JSONObject reply = new JSONObject();
    int status;
    try {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      status = answer(method, action, exchange.getRequestHeaders().getFirst("Authorization"),
          body.isEmpty() ? new JSONObject() : new JSONObject(body), reply);
    } catch (JSONException malformed) {
      status = 400;
    }
    received.add(method + " " + action + " " + status);
    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static int answer(String method, String action, String authorization, JSONObject body,
      JSONObject reply) throws JSONException {
    if ("start".equals(action) && "GET".equals(method)) {
      if (account == null) return 404;
      reply.put("account", account);
      return 200;
    }
    if (!"POST".equals(method)) return 405;
    if ("start".equals(action)) {
      String proof = body.optString("deviceProof");
      if (!"work-session-v1".equals(body.optString("consentVersion"))
          || !proof.matches("[0-9a-f]{64}")) return 400;
      session = proof;
      return 201;
    }
    // The bearer secret is checked against the stored proof, its SHA-256 hash.
    if (authorization == null || !authorization.startsWith("Bearer ") || session == null
        || !session.equals(sha256(authorization.substring(7)))) return 401;
    switch (action) {
      case "upload":
        JSONArray batch = body.getJSONArray("points");
        for (int i = 0; i < batch.length(); i++) {
          JSONObject point = batch.getJSONObject(i);
          for (String field : new String[] {"id", "capturedAt", "latitude", "longitude", "accuracyMeters"}) {
            if (!point.has(field)) return 400;
          }
        }
        for (int i = 0; i < batch.length(); i++) points.add(batch.getJSONObject(i));
        return 200;
      case "heartbeat":
        return 200;
      case "stop":
        session = null;
        return 200;
      default:
        return 404;
    }
  }

  /** Lowercase hex SHA-256 of the ASCII text. */
  public static String sha256(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte item : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII))) {
        hex.append(String.format("%02x", item));
      }
      return hex.toString();
    } catch (GeneralSecurityException missing) {
      throw new IllegalStateException(missing);
    }
  }
}
