/*
 * Drives MainActivity under Robolectric against the local WorkHubServer over HTTPS. It checks the
 * toolbar and WebView layout, which main-frame loads are allowed, back navigation and the location
 * consent flow. Each test starts the server if needed and clears its state before building the
 * activity, and bind() then finds the toolbar and WebView by child position. The consent tests act
 * as the page does: they read the nonce or proof out of the last JavaScript the activity
 * evaluated, make the same fetch, and answer through onJsPrompt with the ACK prefix. idle() then
 * runs the queued main-looper work, such as dialogs and toasts.
 */
package com.draledor.workhub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toolbar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import workhub.server.WorkHubServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
  /**
   * Prefix of every prompt message the tests send: ACK plus "offer:" and a nonce for an offer, or
   * ACK plus a device proof for a start answer.
   */
  private static final String ACK = "workhub-location:";
  /**
   * Sixty-four lowercase hex characters, the form the server's pending-offer field holds.
   */
  private static final String ACCOUNT = "0123456789abcdef".repeat(4);
  private ActivityController<MainActivity> controller;
  private Toolbar toolbar;
  private WebView webView;

  @Before
  public void launch() throws Exception {
    // start() returns early when a server is already up, so one server serves all tests, and
    // reset() clears the offer, session, points and request log an earlier test left.
    WorkHubServer.start();
    WorkHubServer.reset();
    // setup() runs the activity through resume, so the home load and the onResume offer script
    // have already happened when a test body begins.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    bind();
  }

  /**
   * Must be called again after recreate(), because the fields would otherwise point at the
   * destroyed activity's views.
   */
  private void bind() {
    // Assumes the tree is content frame, host frame, then a column whose first child is the
    // toolbar and second the WebView; a layout change breaks these casts.
    ViewGroup host = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    ViewGroup column = (ViewGroup) host.getChildAt(0);
    toolbar = (Toolbar) column.getChildAt(0);
    webView = (WebView) column.getChildAt(1);
  }

  private WebViewClient client() {
    return shadowOf(webView).getWebViewClient();
  }

  /** Answers as the injected script does, from the trusted home page. */
  private boolean prompt(String message, String value) {
    // Passes HOME as the page URL so the prompt comes from the home origin; the result callback
    // does nothing, so only the returned boolean shows whether the activity took the prompt.
    return shadowOf(webView).getWebChromeClient()
        .onJsPrompt(webView, MainActivity.HOME, message, value, new JsPromptResult(result -> {}));
  }

  /** The value that the last injected script carries after the given marker. */
  private String injected(String marker) {
    // Takes the first run of lowercase hex after the marker, with an optional quote, as in
    // offer:'ab12'; the test fails here if the marker is absent.
    Matcher match = Pattern.compile(marker + "'?([0-9a-f]+)").matcher(shadowOf(webView).getLastEvaluatedJavascript());
    assertTrue(match.find());
    return match.group(1);
  }

  /** Plays the page's fetch of /api/member-location/start against the stand-in. */
  private static JSONObject fetch(String method, String body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(
        BuildConfig.WORKHUB_ORIGIN + "/api/member-location/start").openConnection();
    connection.setRequestMethod(method);
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes(UTF_8));
    }
    int status = connection.getResponseCode();
    // Error statuses are read from the error stream, and the status is added to the parsed reply,
    // so a 404 with body {} comes back as {"status":404}.
    try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      return new JSONObject(new String(input.readAllBytes(), UTF_8)).put("status", status);
    }
  }

  private void idle() {
    // Runs every task queued on the paused main looper, so posted dialogs, toasts and service
    // starts happen before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void clickLocationControl() {
    // The location control is the first menu item; invoking it by id performs the tap without
    // touching its view.
    toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
    idle();
  }

  private void clickDialog(int button) {
    // Acts on the most recently shown dialog, so it must follow the click that opened the dialog
    // wanted.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    idle();
  }

  /**
   * Returns the client's decision for a synthetic GET with a gesture and no redirect; true means
   * the load is overridden, which these tests read as blocked.
   */
  private static boolean blocked(WebViewClient client, WebView view, String url, boolean mainFrame) {
    return client.shouldOverrideUrlLoading(view, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  @Test
  public void launchShowsHomeAndToolbarAndRestoresState() {
    assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());
    assertEquals("WorkHub", toolbar.getTitle());
    assertEquals("工作定位", toolbar.getMenu().getItem(0).getTitle());
    // Two history entries give recreate() a back stack to save; the restored WebView must show the
    // last entry and still be able to go back.
    shadowOf(webView).pushEntryToHistory(MainActivity.HOME);
    shadowOf(webView).pushEntryToHistory(MainActivity.HOME + "tasks");
    controller.recreate();
    bind();
    assertEquals(MainActivity.HOME + "tasks", webView.getUrl());
    assertTrue(webView.canGoBack());
  }

  @Test
  public void onlyTheTrustedOriginMayBeOpenedInTheMainFrame() {
    WebViewClient client = client();
    // Host case is ignored and an explicit 443 counts as the same origin, while another scheme,
    // another port, user info or a look-alike host is refused.
    assertFalse(blocked(client, webView, MainActivity.HOME + "tasks?id=1", true));
    assertFalse(blocked(client, webView, "https://PORTAL.example:443/", true));
    for (String url : new String[] {"http://portal.example/", "https://evil.example/",
        "https://portal.example:8443/", "https://user@portal.example/", "https://portal.example.evil/"}) {
      assertTrue(url, blocked(client, webView, url, true));
    }
    // Subframe loads are not filtered, even from another origin.
    assertFalse(blocked(client, webView, "https://evil.example/frame", false));
  }

  @Test
  public void backIconAndBackKeyGoBackInTheWebView() {
    assertNull(toolbar.getNavigationIcon());
    shadowOf(webView).pushEntryToHistory(MainActivity.HOME);
    shadowOf(webView).pushEntryToHistory(MainActivity.HOME + "tasks");
    // With a back stack, a history update makes the toolbar show its navigation icon, which was
    // null at the root.
    client().doUpdateVisitedHistory(webView, MainActivity.HOME + "tasks", false);
    assertNotNull(toolbar.getNavigationIcon());
    ArrayList<View> back = new ArrayList<>();
    // The back button is found by its content description.
    toolbar.findViewsWithText(back, "返回", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    back.get(0).performClick();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    shadowOf(webView).pushEntryToHistory(MainActivity.HOME + "tasks");
    // With history left, the back key goes back in the WebView instead of finishing the activity.
    controller.get().onBackPressed();
    assertEquals(2, shadowOf(webView).getGoBackInvocations());
    assertFalse(controller.get().isFinishing());
  }

  @Test
  public void pendingOfferOpensConsentOncePerAccount() throws Exception {
    // This is the offer that GET start returns.
    WorkHubServer.account = ACCOUNT;
    // onResume already asked; the page fetches the offer and answers with its nonce.
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("fetch('/api/member-location/start'"));
    String nonce = injected("offer:");
    // The prompt value is the account read from the server, as the page would forward it.
    assertTrue(prompt(ACK + "offer:" + nonce, fetch("GET", null).getString("account")));
    idle();
    AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("开启本次工作定位", shadowOf(consent).getTitle());
    consent.dismiss();
    // The nonce is spent, and the next page's offer for the same account shows nothing.
    assertFalse(prompt(ACK + "offer:" + nonce, ACCOUNT));
    client().onPageFinished(webView, MainActivity.HOME);
    // A fresh nonce after the page finishes is accepted, yet no second dialog appears because this
    // account was already offered.
    assertTrue(prompt(ACK + "offer:" + injected("offer:"), ACCOUNT));
    idle();
    assertSame(consent, ShadowAlertDialog.getLatestAlertDialog());
    // A page off the origin asks nothing.
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    client().onPageFinished(webView, "https://evil.example/");
    // assertSame shows that no script was evaluated for the off-origin page.
    assertSame(script, shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void toolbarControlOpensConsentOrStopsARunningSession() throws Exception {
    clickLocationControl();
    assertEquals("开启本次工作定位", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    // Grants fine location, then starts the service directly with a secret, so isRunning() is true
    // on the second tap and the running-session dialog opens.
    shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ServiceController<WorkLocationService> service = Robolectric.buildService(WorkLocationService.class,
        new Intent(WorkLocationService.START).putExtra(WorkLocationService.SECRET, ACCOUNT)).create().startCommand(0, 1);
    try {
      assertTrue(WorkLocationService.isRunning());
      clickLocationControl();
      assertEquals("工作定位进行中", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
      // Confirming the running-session dialog makes the activity start the service with STOP.
      clickDialog(AlertDialog.BUTTON_POSITIVE);
      Intent stop = shadowOf(controller.get()).getNextStartedService();
      assertEquals(WorkLocationService.STOP, stop.getAction());
    } finally {
      service.destroy();
      // Its stop request goes out on the service's network thread; waiting keeps it out of later tests.
      for (int wait = 0; wait < 500 && WorkHubServer.received.isEmpty(); wait++) Thread.sleep(10);
    }
  }

  @Test
  public void consentPostsProofAndStartsTheServiceWithItsSecret() throws Exception {
    // With both permissions held, the positive button goes straight to injecting the start script
    // instead of asking for permissions.
    shadowOf(controller.get().getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    clickLocationControl();
    clickDialog(AlertDialog.BUTTON_POSITIVE);
    String proof = injected("deviceProof:");
    // Posts the proof as the page would; the server answers 201 and stores it as the session.
    JSONObject reply = fetch("POST", new JSONObject().put("consentVersion", "work-session-v1")
        .put("deviceProof", proof).toString());
    assertEquals(201, reply.getInt("status"));
    assertTrue(prompt(ACK + proof, "approved"));
    Intent start = shadowOf(controller.get()).getNextStartedService();
    assertEquals(WorkLocationService.START, start.getAction());
    // The service receives the secret while the page only saw its SHA-256, so the stored session
    // equals the hash of the secret extra.
    assertEquals(proof, WorkHubServer.sha256(start.getStringExtra(WorkLocationService.SECRET)));
    assertEquals(proof, WorkHubServer.session);
  }

  @Test
  public void deniedTimedOutAndUnpermittedStartsEachSayWhy() {
    shadowOf(controller.get().getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    clickLocationControl();
    clickDialog(AlertDialog.BUTTON_POSITIVE);
    // A "denied" answer is consumed and shown as a toast.
    assertTrue(prompt(ACK + injected("deviceProof:"), "denied"));
    assertEquals("工作定位未开启，请确认已登录且组织已启用。", ShadowToast.getTextOfLatestToast());

    clickLocationControl();
    clickDialog(AlertDialog.BUTTON_POSITIVE);
    // No answer within 15 seconds of looper time gives the timeout toast, and afterwards an
    // approval for that proof is refused.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertEquals("开启定位的请求超时，请稍后重试。", ShadowToast.getTextOfLatestToast());
    assertFalse(prompt(ACK + injected("deviceProof:"), "approved"));

    // Without fine location, the positive button requests permissions with code 503 instead of
    // injecting a script.
    shadowOf(controller.get().getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    clickLocationControl();
    clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(503, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
    controller.get().onRequestPermissionsResult(503,
        new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
    idle();
    assertEquals("需要精确定位和通知权限，工作定位未开启。", ShadowToast.getTextOfLatestToast());
    // A denied permission result starts no service.
    assertNull(shadowOf(controller.get()).getNextStartedService());
  }
}
