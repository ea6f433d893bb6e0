/*
 * Drives WorkLocationService under Robolectric with the local WorkHubServer. It checks the start
 * conditions, the foreground notification, the GPS interval, batched uploads, heartbeats, offline
 * handling and each way a session stops. setUp clears the server and stores the SHA-256 of SECRET
 * as its session so bearer requests pass, then grants fine location and enables GPS. Requests run
 * on the service's network thread and their results come back through the main looper. Tests
 * therefore wait on the server's request log with answered() before idling the looper, and move
 * the paused clock with idleFor() to fire timers.
 */
package com.draledor.workhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import workhub.server.WorkHubServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WorkLocationServiceTest {
  /**
   * Sixty-four lowercase hex characters; its hash is the session the server accepts.
   */
  private static final String SECRET = "5e".repeat(32);
  private final Application app = RuntimeEnvironment.getApplication();
  private final LocationManager locations = app.getSystemService(LocationManager.class);
  private ServiceController<WorkLocationService> controller;
  /**
   * Fixes sent so far across calls; each new fix takes the next count as its latitude.
   */
  private int fixes;

  @Before
  public void setUp() throws Exception {
    WorkHubServer.start();
    WorkHubServer.reset();
    WorkHubServer.session = WorkHubServer.sha256(SECRET);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(locations).setLocationEnabled(true);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  @After
  public void tearDown() throws Exception {
    // Restarts the server if a test stopped it, so the stop sent on destroy can be answered.
    WorkHubServer.start();
    controller.destroy();
    // The stop request goes out on the network thread; waiting for it keeps it out of the next test.
    Field network = WorkLocationService.class.getDeclaredField("network");
    network.setAccessible(true);
    ((ExecutorService) network.get(controller.get())).awaitTermination(5, TimeUnit.SECONDS);
  }

  private WorkLocationService start(String secret) {
    // Delivers the START intent with start id 1.
    controller = Robolectric.buildService(WorkLocationService.class, new Intent(WorkLocationService.START)
        .putExtra(WorkLocationService.SECRET, secret)).create().startCommand(0, 1);
    return controller.get();
  }

  /** GPS fixes whose latitudes count the fixes sent so far, as the location manager hands them on. */
  private void fixes(int count) {
    for (int i = 0; i < count; i++) {
      Location location = new Location(LocationManager.GPS_PROVIDER);
      // The latitude is the running count, so later checks can read order and drops from the
      // uploaded points.
      location.setLatitude(++fixes);
      location.setLongitude(121);
      location.setAccuracy(5);
      location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      controller.get().onLocationChanged(location);
    }
  }

  private static void until(BooleanSupplier condition) {
    // Polls every 10 ms up to 500 times, about five seconds, then returns without failing; the
    // assertion that follows reports any timeout.
    for (int wait = 0; wait < 500 && !condition.getAsBoolean(); wait++) LockSupport.parkNanos(10_000_000);
  }

  /** Waits for the network thread's result of the given request, then applies it on the main thread. */
  private static void answered(int requests) {
    // Both conditions are needed: the count shows the server answered, and a busy main looper
    // shows the network thread has posted its result back.
    until(() -> WorkHubServer.received.size() >= requests && !shadowOf(Looper.getMainLooper()).isIdle());
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void idleFor(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  private String notice() {
    // Reads the text of notification 2401, the id the foreground notification is shown to use.
    Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2401);
    return notification.extras.getString(Notification.EXTRA_TEXT);
  }

  private static void assertStoppedOnce(WorkLocationService service) {
    // Waits for the stop POST, then requires exactly one, so a second stop from another path fails
    // the test.
    until(() -> WorkHubServer.received.stream().anyMatch(request -> request.startsWith("POST stop")));
    assertEquals(WorkHubServer.received.toString(), 1, WorkHubServer.received.stream().filter(request -> request.startsWith("POST stop")).count());
    assertFalse(WorkLocationService.isRunning());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void startNeedsAHexSecretAndGpsThenGoesForegroundWithGpsEveryTenSeconds() throws Exception {
    WorkLocationService service = start("5E".repeat(32));
    // Uppercase hex is refused: the service stops itself before sending any request.
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(WorkLocationService.isRunning());
    assertTrue(WorkHubServer.received.isEmpty());
    // The can-collect checks run before going foreground: with GPS off the session ends at once.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    assertStoppedOnce(start(SECRET));

    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    service = start(SECRET);
    assertTrue(WorkLocationService.isRunning());
    assertEquals(2401, shadowOf(service).getLastForegroundNotificationId());
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("停止定位", notification.actions[0].title);
    // The GPS request interval is 10,000 ms.
    assertEquals(10_000, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
  }

  @Test
  public void fixesUploadInCappedBatchesHeartbeatsFollowAndRejectionStops() throws Exception {
    start(SECRET);
    // Five fixes upload at once; the rest wait for that answer and overflow the 120-point queue.
    fixes(126);
    answered(1);
    assertEquals(5, WorkHubServer.points.size());
    idleFor(Duration.ofSeconds(15));
    answered(2);
    assertEquals(35, WorkHubServer.points.size());
    // Index 5 has latitude 7, so fix 6, the oldest queued, was dropped; this batch of 30 holds
    // fixes 7 to 36, and three more reach fix 126.
    assertEquals(7, WorkHubServer.points.get(5).getDouble("latitude"), 0);
    for (int batch = 3; batch <= 5; batch++) {
      idleFor(Duration.ofSeconds(15));
      answered(batch);
    }
    assertEquals(125, WorkHubServer.points.size());
    assertEquals(126, WorkHubServer.points.get(124).getDouble("latitude"), 0);
    idleFor(Duration.ofSeconds(15));
    answered(6);
    // Once the queue is empty, the next 15-second tick sends a heartbeat instead of an upload.
    assertEquals(List.of("POST upload 200", "POST heartbeat 200"), WorkHubServer.received.subList(4, 6));
    // A secret the server no longer knows ends the recording.
    WorkHubServer.session = null;
    idleFor(Duration.ofSeconds(15));
    answered(7);
    // A 401 heartbeat ends the session.
    assertEquals("POST heartbeat 401", WorkHubServer.received.get(6));
    assertFalse(WorkLocationService.isRunning());
  }

  @Test
  public void unreachableServerKeepsPointsAndStopsAfterFifteenMinutes() throws Exception {
    start(SECRET);
    WorkHubServer.stop();
    fixes(5);
    // The failed upload reaches no server, so no request is counted.
    answered(0);
    assertEquals("连接中断，位置暂存在本机", notice());
    WorkHubServer.start();
    idleFor(Duration.ofSeconds(15));
    // With the server back, the next tick uploads the five kept points and the notice returns to
    // its normal text.
    answered(1);
    assertEquals(5, WorkHubServer.points.size());
    assertEquals("锁屏后继续记录，可随时停止", notice());
    WorkHubServer.stop();
    // Fifteen minutes without reaching the server stops the service.
    idleFor(Duration.ofMinutes(15));
    assertFalse(WorkLocationService.isRunning());
  }

  @Test
  public void eachStopPathPostsStopOnceAndEndsTheForegroundService() throws Exception {
    // Each path gets a fresh setUp and service: a STOP intent, GPS turned off, destroy, and the
    // 8-hour limit.
    List<Runnable> paths = List.of(
        () -> controller.withIntent(new Intent(WorkLocationService.STOP)).startCommand(0, 2),
        () -> {
          shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
          shadowOf(Looper.getMainLooper()).idle();
        },
        () -> controller.destroy(),
        () -> {
          // A heartbeat every ten minutes keeps the offline limit away until the 8-hour limit.
          for (int ten = 1; ten < 48; ten++) {
            idleFor(Duration.ofMinutes(10));
            // After 47 steps of ten minutes, 470 minutes have passed; the final step reaches 480
            // minutes, the 8-hour limit.
            answered(ten);
            assertTrue(WorkLocationService.isRunning());
          }
          idleFor(Duration.ofMinutes(10));
        });
    for (Runnable path : paths) {
      // setUp is called by hand because one test runs several sessions.
      setUp();
      WorkLocationService service = start(SECRET);
      path.run();
      assertStoppedOnce(service);
      controller.destroy();
    }
  }

  @Test
  public void syntheticSamplesAreRecordedAndUploadedWithoutGps() throws Exception {
    WorkLocationService service = start(SECRET);
    // Calls the private emitFixtureSample by reflection to record samples without GPS fixes.
    Method sample = WorkLocationService.class.getDeclaredMethod("emitFixtureSample");
    sample.setAccessible(true);
    sample.invoke(service);
    idleFor(Duration.ofSeconds(40));
    answered(1);
    idleFor(Duration.ofSeconds(15));
    answered(2);
    assertTrue(WorkHubServer.points.size() >= 5);
    // Each latitude is greater than the one before, so the samples were uploaded in order.
    for (int i = 1; i < WorkHubServer.points.size(); i++) {
      assertTrue(WorkHubServer.points.get(i).getDouble("latitude") > WorkHubServer.points.get(i - 1).getDouble("latitude"));
    }
  }
}
