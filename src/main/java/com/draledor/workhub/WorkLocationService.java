/*
 * Records GPS fixes while running as a foreground service, queues them as JSON points and posts
 * them in batches to a remote endpoint, authenticating with a secret supplied in the start intent.
 * onStartCommand checks the secret and the permission, notification and GPS state, then registers
 * for fixes on the main looper and schedules a periodic upload tick and a hard expiry.
 * onLocationChanged appends points to a bounded queue, and uploadPending sends up to 30 of them on
 * a single network thread, then applies the result back on the main thread. stopRecording is the
 * shared shutdown path and does its work at most once per instance.
 */
package com.draledor.workhub;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkLocationService extends Service implements LocationListener {
  static final String START = "com.draledor.workhub.START_LOCATION";
  static final String STOP = "com.draledor.workhub.STOP_LOCATION";
  /**
   * Intent extra carrying the bearer secret; onStartCommand accepts only exactly 64 lowercase hex
   * characters.
   */
  static final String SECRET = "locationSecret";

  /**
   * Static so isRunning reports across the process; it is set only after location updates are
   * registered and cleared in releaseLocal.
   */
  private static boolean running;

  static boolean isRunning() { return running; }

  private static final String CHANNEL = "work-location";
  private static final int NOTIFICATION = 2401;
  /**
   * Queue cap; at capacity the oldest point is evicted, so the 121st fix pushes out the first.
   */
  private static final int MAX_PENDING_POINTS = 120;
  /**
   * 8 hours, or 28,800,000 ms, enforced both by the expire runnable and by recordingLimitReached.
   */
  private static final long MAX_RECORDING_MILLIS = 8 * 60 * 60_000L;
  /**
   * Maximum time since the last HTTP 200, or since start, before recording stops.
   */
  private static final long MAX_OFFLINE_MILLIS = 15 * 60_000L;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final ArrayDeque<JSONObject> pending = new ArrayDeque<>();
  /**
   * Volatile because the network thread compares it with the copy taken when the batch was queued.
   */
  private volatile String token;
  private LocationManager locationManager;
  private PendingIntent stopAction;
  private long startedAt;
  /**
   * Elapsed-realtime base that maps each fix's own timestamp onto startedAt, unaffected by
   * wall-clock changes.
   */
  private long startedAtElapsedNanos;
  private long lastVerified;
  private boolean uploading;
  private boolean stopping;
  /**
   * Selects the offline text in the notification; it is only re-posted when this flag flips.
   */
  private boolean delayed;
  private int fixturePoint;

  private final Runnable tick = this::uploadPending;
  private final Runnable expire = this::stopRecording;
  private final Runnable fixtureSample = this::emitFixtureSample;

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null || STOP.equals(intent.getAction())) {
      stopRecording(); return START_NOT_STICKY;
    }
    // A repeated START while running or stopping is ignored, so an instance keeps the first valid
    // secret.
    if (!START.equals(intent.getAction()) || running || stopping) return START_NOT_STICKY;
    String secret = intent.getStringExtra(SECRET);
    // Stops here without a stop request, because token is still null.
    if (secret == null || !secret.matches("[0-9a-f]{64}")) { stopSelf(); return START_NOT_STICKY; }
    token = secret;
    // The channel must exist before canCollect runs, since canCollect rejects a missing or
    // disabled channel.
    getSystemService(NotificationManager.class)
            .createNotificationChannel(new NotificationChannel(
                    CHANNEL, "工作定位", NotificationManager.IMPORTANCE_LOW));
    if (!canCollect()) { stopRecording(); return START_NOT_STICKY; }
    stopAction = PendingIntent.getService(this, 0, new Intent(this, WorkLocationService.class)
            .setAction(STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    try {
      startForeground(NOTIFICATION, notification());
      startedAt = System.currentTimeMillis();
      startedAtElapsedNanos = SystemClock.elapsedRealtimeNanos();
      lastVerified = SystemClock.elapsedRealtime();
      locationManager = getSystemService(LocationManager.class);
      // Fixes come at most every 10 seconds, with no minimum distance, delivered on the main
      // looper.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000, 0, this, Looper.getMainLooper());
      // Set only after registration succeeds; a RuntimeException from starting the foreground or
      // requesting updates goes to stopRecording, which sends a stop request because token is
      // already set.
      running = true;
      handler.postDelayed(tick, 15_000);
      handler.postDelayed(expire, MAX_RECORDING_MILLIS);
      if (BuildConfig.SYNTHETIC_LOCATION) handler.post(fixtureSample);
    } catch (RuntimeException exception) {
      stopRecording();
    }
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  private boolean canCollect() {
    NotificationManager notifications = getSystemService(NotificationManager.class);
    NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            && notifications.areNotificationsEnabled() && channel != null
            && channel.getImportance() != NotificationManager.IMPORTANCE_NONE
            && getSystemService(LocationManager.class).isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  private Notification notification() {
    return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("WorkHub 正在记录工作位置")
            .setContentText(delayed ? "连接中断，位置暂存在本机" : "锁屏后继续记录，可随时停止")
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "停止定位", stopAction).build()).build();
  }

  /**
   * Two limits: total run time and time since the last verified upload. With lastVerified at
   * 1,000,000 ms, a check at 1,900,000 ms gives 900,000 ms, which reaches the 15-minute limit.
   */
  private boolean recordingLimitReached() {
    long elapsedNanos = SystemClock.elapsedRealtimeNanos();
    long now = elapsedNanos / 1_000_000L;
    return (elapsedNanos - startedAtElapsedNanos) / 1_000_000L >= MAX_RECORDING_MILLIS
            || now - lastVerified >= MAX_OFFLINE_MILLIS;
  }

  @Override public void onLocationChanged(Location location) {
    if (stopping || token == null) return;
    if (!canCollect() || recordingLimitReached()) { stopRecording(); return; }
    // Fixes stamped before the start, or reported without accuracy, are dropped.
    long elapsedNanos = location.getElapsedRealtimeNanos() - startedAtElapsedNanos;
    if (elapsedNanos < 0 || !location.hasAccuracy()) return;
    // A fix 90,000,000,000 ns after start gets the time startedAt + 90,000 ms.
    long capturedAt = startedAt + elapsedNanos / 1_000_000L;
    try {
      JSONObject point = new JSONObject()
              .put("id", UUID.randomUUID().toString())
              .put("capturedAt", Instant.ofEpochMilli(capturedAt).toString())
              .put("latitude", location.getLatitude())
              .put("longitude", location.getLongitude())
              .put("accuracyMeters", location.getAccuracy());
      if (pending.size() == MAX_PENDING_POINTS) pending.removeFirst();
      pending.addLast(point);
      // Five queued points trigger an immediate upload instead of waiting for the next tick.
      if (!uploading && pending.size() >= 5) uploadPending();
    } catch (JSONException ignored) {
    }
  }

  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  @Override public void onProviderEnabled(String provider) {}
  @Override public void onProviderDisabled(String provider) { stopRecording(); }

  private void uploadPending() {
    // Each call reschedules the tick, so an early upload restarts the 15-second timer.
    handler.removeCallbacks(tick);
    if (stopping || token == null) return;
    if (!canCollect() || recordingLimitReached()) { stopRecording(); return; }
    handler.postDelayed(tick, 15_000);
    // The tick was already rescheduled, so heartbeats continue while a request is in flight.
    if (uploading) return;
    List<JSONObject> batch = new ArrayList<>(30);
    // Takes the oldest 30 entries. The batch holds the same objects as the queue, so removeAll
    // later drops them while points added meanwhile stay.
    for (JSONObject point : pending) { batch.add(point); if (batch.size() == 30) break; }
    String currentToken = token;
    uploading = true;
    network.execute(() -> {
      int status = 0;
      try {
        // If stopRecording cleared or changed the token, no request is made and the status stays
        // 0.
        if (currentToken.equals(token)) {
          // An empty queue sends a heartbeat, which still refreshes lastVerified on a 200
          // response.
          status = batch.isEmpty() ? post("heartbeat", currentToken, "{}")
              : post("upload", currentToken,
                  new JSONObject().put("points", new JSONArray(batch)).toString());
        }
      } catch (JSONException ignored) {}
      int finalStatus = status;
      handler.post(() -> {
        uploading = false;
        if (stopping) return;
        // These three responses end the recording.
        if (finalStatus == HttpURLConnection.HTTP_UNAUTHORIZED
                || finalStatus == HttpURLConnection.HTTP_FORBIDDEN
                || finalStatus == HttpURLConnection.HTTP_NOT_FOUND) { stopRecording(); return; }
        if (finalStatus == HttpURLConnection.HTTP_OK) lastVerified = SystemClock.elapsedRealtime();
        // Status 0 (I/O or JSON failure) and any code except 200 or 400 mark the session as
        // delayed. A 400 response counts as handled.
        boolean localRetry = finalStatus != HttpURLConnection.HTTP_OK
                && finalStatus != HttpURLConnection.HTTP_BAD_REQUEST;
        if (delayed != localRetry) { delayed = localRetry; getSystemService(NotificationManager.class)
                .notify(NOTIFICATION, notification()); }
        // Other statuses keep the batch queued, so the next tick retries it.
        if (finalStatus == HttpURLConnection.HTTP_OK
                || finalStatus == HttpURLConnection.HTTP_BAD_REQUEST) pending.removeAll(batch);
      });
    });
  }

  private void stopRecording() {
    if (stopping) return;
    stopping = true;
    String tokenToComplete = token;
    // Clearing the token makes later callbacks and queued network work return early.
    token = null;
    releaseLocal();
    if (tokenToComplete != null)
      network.execute(() -> post("stop", tokenToComplete, "{}"));
    network.shutdown();
    stopSelf();
  }

  private void releaseLocal() {
    running = false;
    handler.removeCallbacks(tick); handler.removeCallbacks(expire);
    handler.removeCallbacks(fixtureSample);
    pending.clear();
    if (locationManager != null) { locationManager.removeUpdates(this); locationManager = null; }
    // Also removes the ongoing notification.
    stopForeground(STOP_FOREGROUND_REMOVE);
  }

  /**
   * Covers destruction without a prior stop, so updates are released and the stop request is sent.
   */
  @Override public void onDestroy() { if (!stopping) stopRecording(); super.onDestroy(); }

  /**
   * Returns the HTTP status, or 0 on any IOException. Redirects are not followed, so a 3xx
   * response comes back as its own status and is treated as a retry.
   */
  private static int post(String action, String token, String body) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(
              BuildConfig.WORKHUB_ORIGIN + "/api/member-location/" + action)
              .openConnection();
      connection.setConnectTimeout(5_000);
      connection.setReadTimeout(5_000);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // A fixed length lets the body stream without buffering and sets Content-Length.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      return connection.getResponseCode();
    } catch (IOException exception) {
      return 0;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Feeds a synthetic GPS fix near a fixed work site, a few metres further on for each sample, and
   * schedules the next one after the same 10 seconds as the GPS request. The next sample is posted
   * first, so a stop inside onLocationChanged also removes it.
   */
  private void emitFixtureSample() {
    handler.postDelayed(fixtureSample, 10_000);
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(31.2304 + fixturePoint * 0.0001);
    location.setLongitude(121.4737 + fixturePoint * 0.0001);
    location.setAccuracy(10);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    fixturePoint++;
    onLocationChanged(location);
  }
}
