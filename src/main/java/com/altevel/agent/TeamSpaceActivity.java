/*
 * Hosts the web-based team chat dashboard in a restricted WebView and handles everything the page
 * asks of the device. onCreate builds a toolbar, a progress bar, a status line and the WebView,
 * wires their clients, then calls connect. connect fetches a session on a background executor,
 * wipes cookies and web storage, installs the session cookie and loads the dashboard URL built
 * from the launching intent's extras. Navigation, downloads, file picking, new windows and camera
 * or microphone requests all pass through the appURL and mediaURL checks. The chooser and media
 * fields each hold at most one pending page callback, which is answered before it is replaced and
 * again in onDestroy.
 */
package com.altevel.agent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TeamSpaceActivity extends Activity {
  /**
   * A single thread runs session requests one after another, off the UI thread; it is shut down in
   * onDestroy.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();

  private LinearLayout root;
  private WebView web;
  private ProgressBar progress;
  private TextView error;
  /**
   * The page's pending file-chooser callback, set in onShowFileChooser and cleared in
   * onActivityResult or when the picker cannot launch.
   */
  private ValueCallback<Uri[]> chooser;
  /**
   * The media request waiting on the runtime permission dialog; it is cleared by grantMedia, by
   * cancellation, or when a newer request replaces it.
   */
  private PermissionRequest media;
  /**
   * Stops connect runs from overlapping; it is reset only in the cookie callback or the failure
   * path.
   */
  private boolean loading;

  /**
   * Matches only https on the one dashboard host, with no port or port 443 and no user-info. For
   * example, port 8443 fails, a user@ prefix fails, and any subdomain fails because the host
   * comparison is exact.
   */
  static boolean appURL(Uri u) {
    return u != null
      && "https".equals(u.getScheme())
      && "web.teamportal.example".equals(u.getHost())
      && (u.getPort() == -1 || u.getPort() == 443)
      && u.getUserInfo() == null;
  }

  /**
   * Extends appURL to any https host ending in a fixed suffix, with the same port and user-info
   * rules. It is used only for the origin of camera and microphone requests, and the suffix match
   * also admits deeper subdomains.
   */
  static boolean mediaURL(Uri u) {
    return appURL(u) || (u != null && "https".equals(u.getScheme())
      && u.getHost() != null && u.getHost().endsWith(".daily.co")
      && (u.getPort() == -1 || u.getPort() == 443)
      && u.getUserInfo() == null);
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // FLAG_SECURE blocks screenshots and hides the window contents in the recents screen.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    AgentUi ui = new AgentUi(this);
    root = ui.column();
    root.setBackgroundColor(AgentUi.CREAM);
    // Pads the root by the system bar insets, and on API 30 and later also by the keyboard inset,
    // so the WebView shrinks above the keyboard. The insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((v, in) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(),
          in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
      }
      return in;
    });

    LinearLayout bar = ui.row();
    bar.setPadding(ui.dp(10), ui.dp(5), ui.dp(10), ui.dp(5));
    // The toolbar back button and the system back paths all go through leave, which asks for
    // confirmation before finishing.
    bar.addView(ui.iconButton("back", "Back to leads", false, this::leave),
      new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
    ui.weight(bar, ui.text("Chat & Team Space", 17, AgentUi.INK, true));
    bar.addView(ui.iconButton("presence", "Change availability", false,
      () -> AppPresence.of(this).choose(this)), new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
    // Asks for confirmation first because connect clears all cookies and storage, which drops the
    // page's state.
    bar.addView(ui.iconButton("sync", "Reconnect Team Space", false, () ->
      new AlertDialog.Builder(this).setMessage("Reconnect Team Space? This ends any call open here.")
        .setNegativeButton("Stay", null).setPositiveButton("Reconnect", (d, n) -> connect()).show()),
      new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
    root.addView(bar);

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(3)));
    // This one TextView shows both connection status and errors; it is hidden once the session
    // cookie is set.
    error = ui.text("Connecting securely…", 14, AgentUi.INK, false);
    error.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(12));
    root.addView(error);

    web = new WebView(this);
    web.setBackgroundColor(AgentUi.CREAM);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSafeBrowsingEnabled(true);
    s.setSupportMultipleWindows(true);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // Third-party cookies are refused for this WebView, so only first-party cookies are stored.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Only main-frame loads are checked; subframes load freely. navigate returns false only
        // for the dashboard page itself, so every other main-frame URL is cancelled here.
        return r.isForMainFrame() && navigate(r.getUrl(), r.hasGesture());
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        // Subframe errors are ignored so that a failed embed does not cover the page with the
        // error text.
        if (r.isForMainFrame()) {
          error.setText("Could not connect. Check your internet connection, then tap Reconnect.");
          error.setVisibility(View.VISIBLE);
        }
      }
      @Override public void onPageFinished(WebView v, String url) {
        progress.setVisibility(View.GONE);
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView v, int value) {
        progress.setProgress(value);
        progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
      }

      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams p) {
        // Only the dashboard itself may open the file chooser.
        if (!appURL(Uri.parse(v.getUrl() == null ? "" : v.getUrl())))
          return false;
        // Any earlier callback still unanswered is cancelled with null before the new one is
        // stored, because the WebView expects every chooser callback to receive a value.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = callback;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
          .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        String[] types = p.getAcceptTypes();
        if (types.length > 0 && !types[0].isEmpty()) i.putExtra(Intent.EXTRA_MIME_TYPES, types);
        // Request code 41 pairs with the check in onActivityResult. If no activity can handle the
        // intent, the callback is answered with null at once, and true is still returned because
        // the callback has been consumed.
        try { startActivityForResult(i, 41); }
        catch (Exception e) { chooser.onReceiveValue(null); chooser = null; }
        return true;
      }

      @Override public void onPermissionRequest(PermissionRequest r) {
        // The request is reposted to the UI thread because requestMedia touches the media field
        // and the activity's permission APIs.
        runOnUiThread(() -> requestMedia(r));
      }

      @Override public void onPermissionRequestCanceled(PermissionRequest r) {
        // The pending request is forgotten only if it is the one cancelled; cancelling a different
        // request leaves the current one intact.
        if (media == r) media = null;
      }

      @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean gesture, Message result) {
        // Accept new windows only on a user gesture, and route their first
        // navigation through the same policy in a temporary host that is
        // destroyed immediately.
        if (!gesture) return false;
        // The child WebView never shows a page. Its first navigation URL goes to navigate with
        // gesture set to true, the child is destroyed, and returning true cancels the load.
        WebView child = new WebView(TeamSpaceActivity.this);
        child.setWebViewClient(new WebViewClient() {
          @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            navigate(r.getUrl(), true);
            child.destroy();
            return true;
          }
        });
        ((WebView.WebViewTransport) result.obj).setWebView(child);
        result.sendToTarget();
        return true;
      }
    });
    // Page downloads go through download, which ignores every URL except the attachment endpoint.
    web.setDownloadListener((url, ua, disposition, mime, size) -> download(Uri.parse(url), mime));
    root.addView(web, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    // API 33 and later use the back dispatcher; older versions reach leave through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::leave);

    connect();
  }

  private void connect() {
    // Repeated taps are ignored while a session request is still pending.
    if (loading) return;
    loading = true;
    error.setText("Connecting securely…");
    error.setVisibility(View.VISIBLE);
    network.execute(() -> {
      try {
        // Any failure lands in the catch block, and its exception message becomes the status text.
        JSONObject session = Api.request(this, "team-session", new JSONObject());
        runOnUiThread(() -> {
          // The activity may already be closing or destroyed by the time the response arrives.
          if (isFinishing() || isDestroyed()) return;
          CookieManager cookies = CookieManager.getInstance();
          // The order matters: cookies are removed asynchronously, then storage is wiped, then the
          // new cookie is set. The page loads only after setCookie reports success, so the first
          // request carries the new session.
          cookies.removeAllCookies(done -> {
            // Clear all cookies and web storage before installing the Team Space session.
            WebStorage.getInstance().deleteAllData();
            cookies.setCookie("https://web.teamportal.example", session.optString("cookie"), ok -> {
              loading = false;
              // On failure the status line stays visible, since connect made it visible at the
              // start, and now shows this message.
              if (!ok) {
                error.setText("Could not establish your session. Reopen Chat.");
                return;
              }
              error.setVisibility(View.GONE);
              // Example: extras thread=abc, tab=files and calls=true give
              // /companion/team?thread=abc&tab=files&calls=1. appendQueryParameter encodes each
              // value.
              Uri.Builder url = Uri.parse("https://web.teamportal.example/companion/team").buildUpon();
              String thread = getIntent().getStringExtra("thread");
              String tab = getIntent().getStringExtra("tab");
              if (thread != null) url.appendQueryParameter("thread", thread);
              if (tab != null) url.appendQueryParameter("tab", tab);
              if (getIntent().getBooleanExtra("calls", false))
                url.appendQueryParameter("calls", "1");
              web.loadUrl(url.build().toString());
            });
          });
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          loading = false;
          error.setText(e.getMessage());
          error.setVisibility(View.VISIBLE);
        });
      }
    });
  }

  /**
   * Returns true to cancel the load and false to let the WebView proceed. The dashboard path still
   * matches with any query string, because getPath excludes the query.
   */
  private boolean navigate(Uri uri, boolean gesture) {
    if (appURL(uri) && "/companion/team".equals(uri.getPath())) return false;
    // Attachments from the trusted host and path are saved through
    // Android's download subsystem with the session cookie.
    if (gesture && appURL(uri) && "/api/teamwork/files".equals(uri.getPath())) {
      download(uri, null);
      return true;
    }
    // Other web links opened with a gesture get a confirmation dialog showing the host. Links
    // without a gesture, and non-web schemes, are dropped silently.
    if (gesture && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) {
      new AlertDialog.Builder(this).setTitle("Open link in browser?").setMessage(uri.getHost())
        .setNegativeButton("Cancel", null).setPositiveButton("Open", (d, n) -> {
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
          catch (Exception e) { Toast.makeText(this, "No browser available", Toast.LENGTH_SHORT).show(); }
      }).show();
    }
    return true;
  }

  private void download(Uri uri, String mime) {
    // Host and path are checked again because the download listener forwards every URL the page
    // downloads.
    if (!appURL(uri) || !"/api/teamwork/files".equals(uri.getPath())) return;
    new AlertDialog.Builder(this).setTitle("Save attachment?")
      .setMessage("This saves a copy in your phone's Downloads folder.")
      .setNegativeButton("Cancel", null).setPositiveButton("Save", (d, n) -> {
        try {
          DownloadManager.Request r = new DownloadManager.Request(uri)
            .setTitle("TeamPortal attachment")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          if (mime != null) r.setMimeType(mime);
          // The session cookie is copied onto the request because DownloadManager fetches the file
          // outside the WebView's cookie store.
          String cookie = CookieManager.getInstance().getCookie("https://web.teamportal.example");
          if (cookie != null) r.addRequestHeader("Cookie", cookie);
          String ext = mime == null ? null : MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mime);
          // The file name is a millisecond timestamp plus an extension from the MIME type, so
          // application/pdf gives TeamPortal-attachment-<millis>.pdf. Calls from navigate pass a
          // null MIME type, so those files get no extension.
          r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
            "TeamPortal-attachment-" + System.currentTimeMillis() + (ext == null ? "" : "." + ext));
          getSystemService(DownloadManager.class).enqueue(r);
        } catch (Exception e) {
          Toast.makeText(this, "Attachment could not be saved", Toast.LENGTH_LONG).show();
        }
      }).show();
  }

  private void requestMedia(PermissionRequest r) {
    // Both the request's origin and the page currently shown must pass their checks.
    if (!mediaURL(r.getOrigin()) || !appURL(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) {
      // Camera and microphone go only to trusted origins while the dashboard is showing.
      r.deny();
      return;
    }
    // Only one request is held at a time; the older one is denied.
    if (media != null) media.deny();
    media = r;
    ArrayList<String> needed = new ArrayList<>();
    for (String resource : r.getResources()) {
      String p = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
        ? Manifest.permission.RECORD_AUDIO
        : PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
          ? Manifest.permission.CAMERA : null;
      // Any resource other than audio or video capture denies the whole request.
      if (p == null) { r.deny(); media = null; return; }
      if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) needed.add(p);
    }
    // Request code 42 pairs with onRequestPermissionsResult, which hands back to grantMedia.
    if (needed.isEmpty()) grantMedia();
    else requestPermissions(needed.toArray(new String[0]), 42);
  }

  /**
   * Takes and clears media first, so each request is answered only once. It grants just the
   * resources whose permission is granted now; if audio and video are requested and only the
   * microphone is allowed, only audio is granted.
   */
  private void grantMedia() {
    PermissionRequest r = media;
    media = null;
    if (r == null) return;
    ArrayList<String> allowed = new ArrayList<>();
    for (String res : r.getResources()) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
        && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        allowed.add(res);
      else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
        && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        allowed.add(res);
    }
    if (allowed.isEmpty()) r.deny();
    else r.grant(allowed.toArray(new String[0]));
  }

  @Override public void onRequestPermissionsResult(int code, String[] p, int[] result) {
    super.onRequestPermissionsResult(code, p, result);
    // The result arrays are not read; grantMedia checks the current permissions instead.
    if (code == 42) grantMedia();
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Results for other request codes, or arriving after the callback was answered, are ignored.
    if (code != 41 || chooser == null) return;
    ArrayList<Uri> safe = new ArrayList<>();
    if (result == Activity.RESULT_OK && data != null) {
      if (data.getData() != null) safe.add(data.getData());
      else if (data.getClipData() != null)
        for (int i = 0; i < Math.min(10, data.getClipData().getItemCount()); i++)
          safe.add(data.getClipData().getItemAt(i).getUri());
    }
    safe.removeIf(u -> !"content".equals(u.getScheme()) || getPackageName().equals(u.getAuthority()));
    // An empty list is sent as null, which tells the page the picker was cancelled.
    chooser.onReceiveValue(safe.isEmpty() ? null : safe.toArray(new Uri[0]));
    chooser = null;
  }

  /**
   * WebView processing pauses and resumes with the activity, and each change in focus is reported
   * to AppPresence.
   */
  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); AppPresence.of(this).focus(this, true); }
  @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); AppPresence.of(this).focus(this, focus); }
  @Override protected void onPause() { AppPresence.of(this).focus(this, false); if (web != null) web.onPause(); super.onPause(); }
  private void leave() {
    new AlertDialog.Builder(this).setTitle("Leave Team Space?")
      .setMessage("Any call open in Team Space will end on this phone.")
      .setNegativeButton("Stay", null).setPositiveButton("Back to leads", (d, n) -> finish()).show();
  }
  @Override public void onBackPressed() { leave(); }

  @Override protected void onDestroy() {
    // Pending page callbacks are answered before the WebView is destroyed.
    if (chooser != null) chooser.onReceiveValue(null);
    if (media != null) media.deny();
    if (web != null) web.destroy();
    network.shutdown();
    super.onDestroy();
  }
}
