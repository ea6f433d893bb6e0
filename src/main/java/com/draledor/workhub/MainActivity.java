/*
 * Hosts a WebView pinned to one HTTPS origin and uses it to start a work-location session only
 * after the user consents. After each trusted page load and on every resume, checkLocationOffer
 * injects a script that asks the server for a pending offer and answers through prompt() tagged
 * with a random nonce. A valid answer opens the consent dialog, which leads to permission checks
 * and then openLocationRecording. That method makes a random secret and has the page post the
 * secret's SHA-256 hash to the server; a prompt carrying that hash with status "approved" starts
 * WorkLocationService with the secret. The fields locationToken, locationProof, offerNonce and
 * visible carry this state between callbacks and are cleared on answer, timeout or destroy.
 */
package com.draledor.workhub;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.Toolbar;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class MainActivity extends Activity {
  /**
   * Loaded only when onCreate has no saved WebView state to restore.
   */
  static final String HOME = BuildConfig.WORKHUB_ORIGIN + "/";
  private static final String ORIGIN = BuildConfig.WORKHUB_ORIGIN;
  /**
   * Prefix that marks a prompt as an answer to one of the injected scripts.
   */
  private static final String ACK = "workhub-location:";
  private static final Uri TRUSTED_ORIGIN = Uri.parse(ORIGIN);
  /**
   * Request code that onRequestPermissionsResult matches before resuming the location start.
   */
  private static final int LOCATION_PERMISSIONS = 503;

  private WebView webView;
  private Toolbar toolbar;
  /**
   * Secret held while a start request is in flight; while it is non-null, openLocationRecording
   * refuses to begin a second request.
   */
  private String locationToken;
  /**
   * Lowercase hex SHA-256 of locationToken; the page's answer must be ACK followed by exactly this
   * value.
   */
  private String locationProof;
  /**
   * Account taken from a server offer, read and cleared once by openLocationRecording; stays null
   * when consent was opened from the toolbar.
   */
  private String offeredAccount;
  /**
   * Non-null while an offer query awaits its answer, which blocks another query; cleared on answer
   * or after 10 seconds.
   */
  private String offerNonce;
  /**
   * True between onResume and onPause; dialogs, feedback and service starts are gated on it.
   */
  private boolean visible;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    webView = new WebView(this);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        updateBackAction();
        // Offer checks run only for pages on the trusted origin.
        if (isTrusted(Uri.parse(url))) checkLocationOffer();
      }

      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean reloaded) {
        updateBackAction();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Top-level navigation is only allowed within the trusted origin.
        // Returning true cancels the load, so only main-frame requests are filtered; subframe
        // navigations always proceed.
        return request.isForMainFrame() && !isTrusted(request.getUrl());
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      // The page answers the injected scripts through prompt(); the message carries
      // the one-time nonce or proof so other prompts are passed through untouched.
      @Override
      public boolean onJsPrompt(
          WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (offerNonce != null && url != null && isTrusted(Uri.parse(url))
            && (ACK + "offer:" + offerNonce).equals(message)) {
          // Confirming with an empty value completes the page's prompt() without showing a dialog.
          result.confirm("");
          // The nonce is single-use, so a repeated offer message no longer matches this branch.
          offerNonce = null;
          // defaultValue carries the account and must be exactly 64 lowercase hex characters, so
          // the empty string sent on a failed fetch shows nothing. The flag is saved before the
          // dialog opens, so each account's offer is shown at most once even if dismissed.
          if (visible && defaultValue != null && defaultValue.matches("[0-9a-f]{64}")
              && !WorkLocationService.isRunning()
              && !getPreferences(MODE_PRIVATE).getBoolean("location-offer-" + defaultValue, false)) {
            getPreferences(MODE_PRIVATE).edit()
                .putBoolean("location-offer-" + defaultValue, true).apply();
            showLocationConsent(defaultValue);
          }
          return true;
        }
        if (locationProof == null || url == null || !isTrusted(Uri.parse(url))
            || !(ACK + locationProof).equals(message)) {
          // Any prompt that is not the current proof from a trusted page gets default WebView
          // handling.
          return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        result.confirm("");
        String token = locationToken;
        // The token is copied first because clearing also makes the 15-second timeout find a
        // changed proof and stay silent.
        clearPendingLocation();
        // Any status but "approved" (the server did not return 201, or the fetch threw) starts
        // nothing.
        if (!visible || !"approved".equals(defaultValue) || token == null) {
          if (visible) locationFeedback("工作定位未开启，请确认已登录且组织已启用。");
          return true;
        }
        try {
          startForegroundService(new Intent(MainActivity.this, WorkLocationService.class)
              .setAction(WorkLocationService.START)
              .putExtra(WorkLocationService.SECRET, token));
        } catch (RuntimeException failure) {
          // A RuntimeException from the service start becomes a toast instead of crashing the
          // activity.
          locationFeedback("无法启动工作定位，请回到应用后重试。");
        }
        return true;
      }
    });

    FrameLayout host = new FrameLayout(this);
    int toolbarSurface = getColor(R.color.workhub_toolbar_surface);
    host.setBackgroundColor(toolbarSurface);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    toolbar = new Toolbar(this);
    toolbar.setTitle(R.string.workhub_toolbar_title);
    toolbar.setTitleTextColor(getColor(R.color.workhub_toolbar_ink));
    toolbar.setBackgroundColor(toolbarSurface);
    toolbar.setContentInsetsRelative(dp(16), dp(4));
    toolbar.setNavigationContentDescription(R.string.workhub_toolbar_back);
    toolbar.setNavigationOnClickListener(view -> {
      // The icon is only shown when history exists, but the check keeps a stray click harmless.
      if (webView.canGoBack()) webView.goBack();
    });
    MenuItem locationControl = toolbar.getMenu().add(R.string.workhub_toolbar_location);
    locationControl.setIcon(R.drawable.ic_toolbar_location);
    locationControl.setContentDescription(getString(R.string.workhub_toolbar_location));
    locationControl.setTooltipText(getString(R.string.workhub_toolbar_location));
    locationControl.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    locationControl.setOnMenuItemClickListener(item -> {
      showLocationControls();
      return true;
    });
    content.addView(toolbar, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
    content.addView(webView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    host.addView(content);
    host.setOnApplyWindowInsetsListener((view, inset) -> {
      // From API 30 the host is padded by system bar, cutout and keyboard insets and consumes
      // them, keeping the toolbar below the status bar and the page above the keyboard.
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = inset.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
      }
      return view.onApplyWindowInsets(inset);
    });
    // Older versions get the same padding through fitsSystemWindows.
    if (Build.VERSION.SDK_INT < 30) host.setFitsSystemWindows(true);

    setContentView(host);
    // The status bar takes the toolbar colour, so dark status icons are requested below.
    getWindow().setStatusBarColor(toolbarSurface);
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) controller.setSystemBarsAppearance(
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    } else {
      View decor = getWindow().getDecorView();
      decor.setSystemUiVisibility(decor.getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    // restoreState returns null when nothing was restored, which falls back to HOME.
    if (saved == null || webView.restoreState(saved) == null) webView.loadUrl(HOME);
  }

  private int dp(int value) {
    float density = getResources().getDisplayMetrics().density;
    // For example 56dp at density 2.75 gives round(154.0) = 154 pixels.
    return Math.round(value * density);
  }

  private void updateBackAction() {
    if (toolbar != null) {
      toolbar.setNavigationIcon(
          webView.canGoBack() ? getDrawable(R.drawable.ic_toolbar_back) : null);
    }
  }

  // Same scheme, host and effective port as the trusted origin, without user info.
  private static boolean isTrusted(Uri uri) {
    int port = uri.getPort() == -1 ? 443 : uri.getPort();
    int trustedPort = TRUSTED_ORIGIN.getPort() == -1 ? 443 : TRUSTED_ORIGIN.getPort();
    return "https".equals(uri.getScheme()) && TRUSTED_ORIGIN.getHost().equalsIgnoreCase(uri.getHost())
        && uri.getUserInfo() == null && port == trustedPort;
  }

  private void showLocationControls() {
    // A running session offers a stop through the STOP_LOCATION action; otherwise the consent
    // dialog opens with no account.
    if (WorkLocationService.isRunning()) {
      new AlertDialog.Builder(this)
          .setTitle("工作定位进行中")
          .setMessage("停止后不会继续采集或补传本机待发位置。")
          .setPositiveButton("停止定位", (dialog, ignored) -> startService(
              new Intent(this, WorkLocationService.class)
                  .setAction(WorkLocationService.STOP)))
          .setNegativeButton("继续定位", null)
          .show();
      return;
    }
    showLocationConsent(null);
  }

  private void showLocationConsent(String account) {
    new AlertDialog.Builder(this)
        .setTitle("开启本次工作定位")
        .setMessage("开启后，WorkHub 会记录并上传精确工作位置，锁屏后也会继续。当前组织的系统管理员可查看，轨迹保留 30 天。可随时在通知或本页停止。")
        .setPositiveButton("同意并开启", (dialog, ignored) -> {
          // Kept for openLocationRecording, which runs after the permission round trip.
          offeredAccount = account;
          requestLocationAccess();
        })
        .setNegativeButton("暂不开启", null)
        .show();
  }

  private void checkLocationOffer() {
    String url = webView.getUrl();
    // No query runs while hidden, while one is pending, while the service runs, or off the trusted
    // origin.
    if (!visible || offerNonce != null
        || WorkLocationService.isRunning() || url == null || !isTrusted(Uri.parse(url))) return;
    // Sixteen random bytes give a 32-character hex nonce.
    byte[] bytes = new byte[16];
    new SecureRandom().nextBytes(bytes);
    String nonce = hex(bytes);
    offerNonce = nonce;
    // Asks the page whether the signed-in member has a pending location offer.
    webView.evaluateJavascript("(async()=>{if(location.origin!=='" + ORIGIN
        + "')return;let account='';try{const response=await fetch('/api/member-location/start',"
        + "{credentials:'same-origin',cache:'no-store',redirect:'error'});"
        + "if(response.ok)account=(await response.json()).account;}catch{}"
        + "prompt('" + ACK + "offer:" + nonce + "',account||'');})()", null);
    // An unanswered query is dropped after 10 seconds so a later load can ask again; comparing
    // against the captured nonce leaves a newer query untouched.
    webView.postDelayed(() -> {
      if (nonce.equals(offerNonce)) offerNonce = null;
    }, 10_000);
  }

  private void requestLocationAccess() {
    // With fine location and, on API 33+, notifications already granted, the request step is
    // skipped.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        && (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED)) {
      openLocationRecording();
      return;
    }
    if (Build.VERSION.SDK_INT >= 33) {
      requestPermissions(new String[] {
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.POST_NOTIFICATIONS
      }, LOCATION_PERMISSIONS);
    } else {
      requestPermissions(new String[] {
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION
      }, LOCATION_PERMISSIONS);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // Runs whatever the user chose, since openLocationRecording re-checks the grants; posting
    // defers it until the callback returns.
    if (request == LOCATION_PERMISSIONS) webView.post(this::openLocationRecording);
  }

  private void openLocationRecording() {
    String account = offeredAccount;
    offeredAccount = null;
    // Also requires notifications to be enabled for the app, so the foreground service
    // notification can be shown.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
        || !getSystemService(NotificationManager.class).areNotificationsEnabled()) {
      locationFeedback("需要精确定位和通知权限，工作定位未开启。");
      return;
    }
    // Quietly aborts when hidden, when a request is pending or when a session already runs.
    if (!visible || locationToken != null || WorkLocationService.isRunning()) return;
    String url = webView.getUrl();
    if (url == null || !isTrusted(Uri.parse(url))) return;

    // The secret stays in the app; only its SHA-256 hash is sent to the server.
    byte[] secretBytes = new byte[32];
    new SecureRandom().nextBytes(secretBytes);
    // Thirty-two random bytes give a 64-character secret; its hash is also 64 hex characters.
    locationToken = hex(secretBytes);
    final String proof;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      proof = hex(digest.digest(locationToken.getBytes(StandardCharsets.US_ASCII)));
      locationProof = proof;
    } catch (NoSuchAlgorithmException failure) {
      // Without a proof the token is cleared too, leaving no half-started request.
      clearPendingLocation();
      return;
    }
    // The account becomes an extra JSON field only when an offer supplied one.
    String accountField = account == null ? "" : ",account:'" + account + "'";
    webView.evaluateJavascript("(async()=>{if(location.origin!=='" + ORIGIN
        + "')return;let status='denied';try{const reply=await fetch('/api/member-location/start',"
        + "{method:'POST',credentials:'same-origin',cache:'no-store',redirect:'error',"
        + "headers:{'Content-Type':'application/json'},"
        + "body:JSON.stringify({consentVersion:'work-session-v1',deviceProof:'" + proof + "'"
        + accountField + "})});"
        + "if(reply.status===201)status='approved';}catch{}"
        + "prompt('" + ACK + proof + "',status);})()", null);
    // If the proof is still pending after 15 seconds, the request is abandoned and the user told
    // if the activity is visible.
    webView.postDelayed(() -> {
      if (proof.equals(locationProof)) {
        clearPendingLocation();
        if (visible) locationFeedback("开启定位的请求超时，请稍后重试。");
      }
    }, 15_000);
  }

  /**
   * Writes two lowercase hex digits per byte; masking after the shift drops sign extension, so
   * byte 0xAF (-81) gives "af".
   */
  private static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    for (byte item : bytes) {
      value.append(Character.forDigit((item >> 4) & 15, 16))
          .append(Character.forDigit(item & 15, 16));
    }
    return value.toString();
  }

  private void clearPendingLocation() {
    locationToken = null;
    locationProof = null;
  }

  private void locationFeedback(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    visible = true;
    // Each return to the foreground asks the server again for a pending offer.
    if (webView != null) checkLocationOffer();
  }

  @Override
  protected void onPause() {
    visible = false;
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Saved history is restored by restoreState in onCreate.
    webView.saveState(state);
  }

  @Override
  protected void onDestroy() {
    // Dropping the pending secret makes any late answer fall through to default prompt handling.
    clearPendingLocation();
    ((LinearLayout) webView.getParent()).removeView(webView);
    webView.destroy();
    super.onDestroy();
  }
}
