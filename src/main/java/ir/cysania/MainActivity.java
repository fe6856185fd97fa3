/*
 * Hosts the learning site in one WebView above a row of navigation buttons, and sends http/https
 * links that leave the one HTTPS site host to outside apps. When the device is offline, a few site
 * paths are replaced by bundled HTML assets or by an inline notice. A JavaScript interface lets
 * site pages export files, print and ask for contacts access. Data, blob and on-site downloads all
 * end as a cache file that openOrSaveExportFile opens or saves. Picker, save and microphone
 * requests wait in fields until their system result arrives, and push features are called by
 * reflection on an optional class.
 */
package ir.cysania;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Base for every navigate() path, so "pages/grade.php" becomes the full site URL that
     * bundled() and isSite() then match.
     */
    private static final String SITE = "https://www.learnsite.example/";
    /**
     * The four request codes only tell apart the activity and permission results that come back
     * through onActivityResult and onRequestPermissionsResult.
     */
    private static final int FILE_PICK_REQUEST = 9050;
    private static final int FILE_SAVE_REQUEST = 9051;
    private static final int AUDIO_PERM_REQUEST = 9052;
    private static final int CONTACTS_PERM_REQUEST = 9053;
    /**
     * Cap of 26,214,400 bytes, applied to decoded data URLs, bridge exports and streamed downloads
     * alike, so no export held in memory grows past it.
     */
    private static final int MAX_EXPORT_BYTES = 25 * 1024 * 1024;

    private WebView web;
    /**
     * Callback from onShowFileChooser that is still waiting. It must be answered exactly once, so
     * every path that drops it first passes null or a result.
     */
    private android.webkit.ValueCallback<Uri[]> fileCallback;
    /**
     * URL of the page that opened the picker. The picked file is handed back only if the WebView
     * still shows this same URL.
     */
    private String filePageUrl;
    /**
     * Cache file waiting for the user to choose a save location. onActivityResult takes it and
     * clears it.
     */
    private File pendingSaveFile;
    /**
     * At most one web microphone request waits for the system RECORD_AUDIO dialog. A newer one
     * denies the older before taking its place.
     */
    private PermissionRequest pendingWebPermission;
    private String[] pendingAudioResources;
    /**
     * Set by the page callbacks on the UI thread and read by the JavaScript bridge methods, which
     * run on another thread, hence volatile.
     */
    private volatile String currentBridgeUrl;
    /**
     * Main-frame URL that is loading now. It lets onReceivedError ignore failures from navigations
     * that were already replaced.
     */
    private String currentMainUrl;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        cleanupOldExports();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        web = new WebView(this);
        // Width MATCH_PARENT, height 0 with weight 1, so the WebView fills all the space the fixed
        // 64dp button bar leaves below it.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout nav = new LinearLayout(this);
        // With right-to-left layout, the first button added (home) sits at the right edge and back
        // and notifications sit toward the left.
        nav.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        nav.setPadding(dp(4), dp(3), dp(4), dp(3));
        nav.setBackgroundColor(Color.WHITE);
        root.addView(nav, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(64 * getResources().getDisplayMetrics().density)));
        button(nav, "🏠\nخانه", () -> navigate("index.php"));
        button(nav, "📚\nدرس‌ها", () -> navigate("pages/grade.php"));
        button(nav, "👥\nکلاس", () -> navigate("pages/classes.php"));
        button(nav, "ℹ️\nدربار\u0647 م\u0627", () -> navigate("pages/about.php"));
        // The back button falls back to the home page when the WebView has no history, so it never
        // leaves the activity.
        button(nav, "↩\nبازگشت", () -> { if (web.canGoBack()) web.goBack(); else navigate("index.php"); });
        button(nav, "🔔\nاعلان", () -> pushCall("settings", new Class[] {Activity.class, WebView.class}, this, web));
        setContentView(root);
        WebSettings s = web.getSettings();
        // Media may autoplay without a tap. Cache mode stays the default, so offline behaviour
        // comes from the bundled-asset fallbacks, not from the HTTP cache.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setCacheMode(WebSettings.LOAD_DEFAULT); s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        // The bridge object is exposed to every frame. Each of its methods therefore checks the
        // page URL itself before acting.
        web.addJavascriptInterface(new RiyaziAndroidBridge(), "RiyaziAndroidBridge");
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Permission callbacks are moved to the UI thread because web.getUrl() and the
                // pending-request fields are only touched there.
                runOnUiThread(() -> {
                    if (request == null || web == null) return;
                    Uri origin = request.getOrigin();
                    String current = web.getUrl();
                    // Both the asking origin and the page now shown must be the site. For example,
                    // a request from an embedded frame on another host is denied.
                    if (origin == null || !isSite(origin) || current == null || !isSite(Uri.parse(current))) { request.deny(); return; }
                    String[] resources = request.getResources();
                    if (resources == null || resources.length == 0) { request.deny(); return; }
                    java.util.List<String> allowed = new java.util.ArrayList<>();
                    boolean needsAudio = false;
                    // Only microphone capture and protected-media ID survive the filter. Camera or
                    // any other resource is dropped, and if nothing is left the whole request is
                    // denied.
                    for (String resource : resources) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) { allowed.add(resource); needsAudio = true; }
                        else if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) allowed.add(resource);
                    }
                    if (allowed.isEmpty()) { request.deny(); return; }
                    String[] safeResources = allowed.toArray(new String[0]);
                    // When the app itself lacks RECORD_AUDIO, the web request is parked and
                    // answered later in onRequestPermissionsResult. Protected-media-only requests
                    // are granted at once.
                    if (needsAudio && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // An older parked request is denied first so it is not left unanswered.
                        // The catch covers a request that can no longer be answered.
                        if (pendingWebPermission != null) { try { pendingWebPermission.deny(); } catch (IllegalStateException ignored) {} pendingWebPermission = null; pendingAudioResources = null; }
                        pendingWebPermission = request; pendingAudioResources = safeResources;
                        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, AUDIO_PERM_REQUEST); return;
                    }
                    request.grant(safeResources);
                });
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // Drops the parked request only if the cancelled one is that same object, so a
                // later, different request stays pending.
                runOnUiThread(() -> { if (pendingWebPermission == request) { pendingWebPermission = null; pendingAudioResources = null; } });
            }
            @Override public boolean onShowFileChooser(WebView v, android.webkit.ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A still-open earlier chooser gets null so its page is released before a new
                // callback is stored.
                if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
                // Returning true means this code owns cb and must answer it. Rejected cases
                // therefore answer null at once: another WebView, an off-site page, or any mode
                // other than single-file open.
                if (v != web || v.getUrl() == null || !isSite(Uri.parse(v.getUrl())) || p == null || p.getMode() != FileChooserParams.MODE_OPEN) {
                    cb.onReceiveValue(null); return true;
                }
                fileCallback = cb; filePageUrl = v.getUrl();
                // GET_CONTENT with CATEGORY_OPENABLE and any MIME type asks for one file that can
                // be opened as a stream.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
                try { startActivityForResult(Intent.createChooser(i, "انتخاب فایل"), FILE_PICK_REQUEST); }
                catch (ActivityNotFoundException | SecurityException e) { fileCallback = null; filePageUrl = null; cb.onReceiveValue(null); Toast.makeText(MainActivity.this, "انتخاب فایل در این دستگاه در دسترس نیست.", Toast.LENGTH_LONG).show(); }
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri requested = request.getUrl();
                if (!"https".equals(requested.getScheme()) || !"appassets.learnsite.example".equals(requested.getHost())) return null;
                String path = requested.getPath();
                if ("GET".equals(request.getMethod()) && path != null && path.matches("/images/[a-z0-9_-]+\\.jpg")) {
                    try { return new WebResourceResponse("image/jpeg", null, getAssets().open("app-images/" + path.substring("/images/".length()))); }
                    catch (IOException ignored) {}
                }
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", java.util.Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Subframe navigations are never overridden, so only top-level page changes are
                // routed here.
                if (!req.isForMainFrame()) return false;
                Uri u = req.getUrl();
                // Site links load in the WebView. Offline, the bundled pages and the classes
                // notice take over, and any other site path is still attempted and later caught by
                // onReceivedError.
                if (isSite(u)) {
                    if (!online()) {
                        String local = bundled(u);
                        if (local != null) { loadAsset(local); return true; }
                        if ("/pages/classes.php".equals(u.getPath())) { showOfflineNotice(); return true; }
                    }
                    return false;
                }
                // Returning true keeps every non-site top-level URL out of the WebView. external()
                // opens only http/https and silently drops other schemes.
                external(u); return true;
            }
            // Both URLs are updated when a load starts, so bridge calls made during the load are
            // judged by the new page and not the old one.
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) { super.onPageStarted(v, url, icon); currentMainUrl = url; currentBridgeUrl = url; }
            @Override public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url); currentBridgeUrl = url;
                if (!isSite(Uri.parse(url))) return;
                // After a site page finishes, the query parameter bye=1 selects the bridge's
                // "disable" call, and every other site page calls "sync". Off-site pages call
                // neither.
                if ("1".equals(Uri.parse(url).getQueryParameter("bye"))) pushCall("disable", new Class[] {Activity.class, WebView.class}, MainActivity.this, v);
                else pushCall("sync", new Class[] {Activity.class, WebView.class}, MainActivity.this, v);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
                // Reacts only to the failing main-frame load that is current. The page is replaced
                // by its bundled copy if one exists, else by the connectivity notice.
                if (!req.isForMainFrame() || currentMainUrl == null || !currentMainUrl.equals(req.getUrl().toString())) return;
                String local = bundled(req.getUrl()); if (local != null) loadAsset(local); else showOfflineNotice();
            }
        });
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                handleDownload(url, userAgent, contentDisposition, mimeType));
        // The messenger extra wins over restored state. Otherwise restoreState returning null, or
        // a fresh start, loads the home page.
        if (getIntent().getBooleanExtra("open_messenger", false)) navigate("pages/admin_messenger.php");
        else if (saved == null || web.restoreState(saved) == null) navigate("index.php");
    }
    @Override protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent() in step with the newest launch. A single-top relaunch with
        // the extra switches the running WebView to the messenger page.
        super.onNewIntent(intent); setIntent(intent);
        if (intent != null && intent.getBooleanExtra("open_messenger", false)) navigate("pages/admin_messenger.php");
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Save branch: copies the cached export into the document the user created, 8 KiB at a
        // time. A cancelled dialog or a deleted cache file simply ends here.
        if (request == FILE_SAVE_REQUEST) {
            // The pending file is taken and cleared first, so a repeated or late result cannot
            // write it twice.
            File source = pendingSaveFile; pendingSaveFile = null;
            if (result == RESULT_OK && data != null && data.getData() != null && source != null && source.isFile()) {
                try (InputStream in = new java.io.FileInputStream(source);
                     java.io.OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    if (out != null) {
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                        Toast.makeText(this, "فایل با موفقیت ذخیره شد.", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) { Toast.makeText(this, "ذخیرهٔ فایل ناموفق بود.", Toast.LENGTH_LONG).show(); }
            }
            return;
        }
        if (request != FILE_PICK_REQUEST) return;
        if (fileCallback == null) return;
        // The callback is detached before it is answered, so a later picker request cannot see it
        // as still open.
        android.webkit.ValueCallback<Uri[]> cb = fileCallback; fileCallback = null;
        Uri selected = result == RESULT_OK && data != null ? data.getData() : null;
        // Only hand back content URIs, and only to the site page that opened the picker.
        boolean allowed = selected != null && "content".equalsIgnoreCase(selected.getScheme()) && selected.getAuthority() != null && !selected.getAuthority().isEmpty()
                && web != null && web.getUrl() != null && isSite(Uri.parse(web.getUrl())) && web.getUrl().equals(filePageUrl);
        // A cancelled pick, a non-content URI or a page that changed since the picker opened all
        // answer null, which the page sees as no file chosen.
        filePageUrl = null; cb.onReceiveValue(allowed ? new Uri[] { selected } : null);
    }
    /**
     * Saves the WebView history into the bundle, which onCreate restores through restoreState.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
    @Override public boolean onKeyDown(int code, KeyEvent e) {
        // Hardware back walks the WebView history first and leaves the activity only when there is
        // none.
        if (code == KeyEvent.KEYCODE_BACK && web.canGoBack()) { web.goBack(); return true; }
        return super.onKeyDown(code, e);
    }

    @Override protected void onDestroy() {
        // Pending web permission and file-chooser callbacks are answered before the WebView is
        // destroyed, so the page is not left waiting.
        if (pendingWebPermission != null) { try { pendingWebPermission.deny(); } catch (IllegalStateException ignored) {} pendingWebPermission = null; pendingAudioResources = null; }
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        web.destroy(); super.onDestroy();
    }

    private final class RiyaziAndroidBridge {
        /**
         * Receives a base64 payload, which blob downloads also produce. The raw string is limited
         * to 50 Mi characters before decoding, and the decoded bytes must be between 1 and
         * MAX_EXPORT_BYTES.
         */
        @JavascriptInterface public void saveBase64File(String encoded, String fileName, String mimeType) {
            if (encoded == null || encoded.isEmpty() || encoded.length() > 50 * 1024 * 1024) return;
            // Read once into a local, because the volatile field may change while this thread
            // works.
            String sourceUrl = currentBridgeUrl;
            if (sourceUrl == null || !isSite(Uri.parse(sourceUrl))) return;
            byte[] bytes; try { bytes = Base64.decode(encoded, Base64.DEFAULT); } catch (IllegalArgumentException e) { return; }
            if (bytes.length == 0 || bytes.length > MAX_EXPORT_BYTES) return;
            runOnUiThread(() -> {
                // The page is checked again on the UI thread because the WebView may have moved
                // off the site since the call arrived.
                if (web == null || web.getUrl() == null || !isSite(Uri.parse(web.getUrl()))) return;
                try {
                    File output = writeExportFile(bytes, fileName, mimeType);
                    openOrSaveExportFile(output, mimeType);
                } catch (IOException e) { Toast.makeText(MainActivity.this, "ذخیرهٔ فایل در دستگاه ناموفق بود.", Toast.LENGTH_LONG).show(); }
            });
        }

        /**
         * Contacts are read only when a guard built from the calling URL still holds on the UI
         * thread. The guard is also handed to ContactReader.readAsync with the WebView.
         */
        @JavascriptInterface public void readContacts() {
            String sourceUrl = currentBridgeUrl;
            if (sourceUrl == null || !isSite(Uri.parse(sourceUrl))) return;
            runOnUiThread(() -> {
                ContactReader.SiteGuard guard = contactsGuard(sourceUrl);
                if (!guard.ok()) return;
                ContactReader.readAsync(MainActivity.this, web, guard);
            });
        }

        /**
         * Answers synchronously to the page. An off-site or unknown page always gets false,
         * whatever the app's permission state.
         */
        @JavascriptInterface public boolean hasContactsPermission() {
            String sourceUrl = currentBridgeUrl;
            return sourceUrl != null && isSite(Uri.parse(sourceUrl)) && ContactReader.hasPermission(MainActivity.this);
        }

        /**
         * Shows the system contacts dialog only if it is not already granted. The result comes
         * back to the page as a DOM event from onRequestPermissionsResult.
         */
        @JavascriptInterface public void requestContactsPermission() {
            String sourceUrl = currentBridgeUrl;
            if (sourceUrl == null || !isSite(Uri.parse(sourceUrl))) return;
            runOnUiThread(() -> {
                if (web == null || web.getUrl() == null || !isSite(Uri.parse(web.getUrl()))) return;
                if (ContactReader.hasPermission(MainActivity.this)) return;
                requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, CONTACTS_PERM_REQUEST);
            });
        }

        /**
         * Prints whatever the WebView currently renders, using the named adapter and default print
         * attributes.
         */
        @JavascriptInterface public void printPage() {
            String sourceUrl = currentBridgeUrl;
            if (sourceUrl == null || !isSite(Uri.parse(sourceUrl))) return;
            runOnUiThread(() -> {
                if (web == null || web.getUrl() == null || !isSite(Uri.parse(web.getUrl()))) return;
                PrintManager printer = (PrintManager) getSystemService(PRINT_SERVICE);
                if (printer == null) return;
                printer.print("LearnSite-Worksheet", web.createPrintDocumentAdapter("LearnSite-Worksheet"),
                        new PrintAttributes.Builder().build());
            });
        }

        // The guard stays valid only while the same site page is still shown.
        private ContactReader.SiteGuard contactsGuard(String expected) {
            // True only if the URL from the page callbacks and web.getUrl() both still equal the
            // URL captured when the request was made, and both are on the site.
            return () -> {
                String current = currentBridgeUrl;
                return expected != null && expected.equals(current) && isSite(Uri.parse(current)) && web != null && web.getUrl() != null
                        && expected.equals(web.getUrl()) && isSite(Uri.parse(web.getUrl()));
            };
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Microphone branch: the parked request is taken and cleared before answering, so a second
        // result cannot answer it again.
        if (request == AUDIO_PERM_REQUEST) {
            PermissionRequest pending = pendingWebPermission; String[] resources = pendingAudioResources;
            pendingWebPermission = null; pendingAudioResources = null;
            if (pending == null) return;
            boolean granted = results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            try {
                // The grant also needs the WebView to still show the site. Otherwise, or when
                // denied, the web request is denied, and only a system denial shows a toast.
                if (granted && resources != null && web != null && web.getUrl() != null && isSite(Uri.parse(web.getUrl()))) pending.grant(resources);
                else { pending.deny(); if (!granted) Toast.makeText(this, "اجازهٔ دسترسی به میکروفن داده نشد.", Toast.LENGTH_LONG).show(); }
            } catch (IllegalStateException ignored) {}
            return;
        }
        if (request == CONTACTS_PERM_REQUEST) {
            boolean granted = results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            // Contacts branch: the page hears a window event 'riyazi:contacts-permission' whose
            // detail.granted carries the outcome.
            String script = granted
                    ? "window.dispatchEvent(new CustomEvent('riyazi:contacts-permission',{detail:{granted:true}}));"
                    : "window.dispatchEvent(new CustomEvent('riyazi:contacts-permission',{detail:{granted:false}}));";
            runOnUiThread(() -> {
                if (web != null) try { web.evaluateJavascript(script, null); } catch (Throwable ignored) {}
            });
            return;
        }
        // Any other request code goes to the reflective push bridge together with the raw results.
        pushCall("permissionResult", new Class[] {Activity.class, WebView.class, int.class, int[].class}, this, web, request, results);
    }

    private static boolean isSite(Uri u) {
        return u != null && "https".equalsIgnoreCase(u.getScheme()) && "www.learnsite.example".equalsIgnoreCase(u.getHost())
                && (u.getPort() == -1 || u.getPort() == 443);
    }
    /**
     * Online means the active network has the VALIDATED capability. No network, or one without
     * verified internet access, counts as offline.
     */
    private boolean online() { ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); Network n = cm.getActiveNetwork(); NetworkCapabilities c = n == null ? null : cm.getNetworkCapabilities(n); return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED); }
    private void external(Uri u) { if (u == null || !("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme()))) return; try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException ignored) {} }
    /**
     * Maps a site path, ignoring the query, to a bundled asset: the root and index.php give
     * offline.html, grade.php gives lessons.html and about.php gives about.html. Any other path
     * gives null.
     */
    private String bundled(Uri u) {
        if (!isSite(u)) return null; String path = u.getPath(); if ("/".equals(path) || "/index.php".equals(path)) return "offline.html";
        if ("/pages/grade.php".equals(path)) return "lessons.html"; if ("/pages/about.php".equals(path)) return "about.html"; return null;
    }
    /**
     * Reads the whole asset into memory and shows it as UTF-8 HTML with no base URL. If the asset
     * cannot be read, it shows the connectivity notice.
     */
    private void loadAsset(String name) { try (InputStream input = getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        web.loadDataWithBaseURL(null, new String(output.toByteArray(), StandardCharsets.UTF_8), "text/html", "UTF-8", null);
    } catch (IOException e) { showOfflineNotice(); } }
    /**
     * Inline notice with a link back to the messenger page. Offline, that link loads normally,
     * fails, and through onReceivedError shows this notice again.
     */
    private void showOfflineNotice() { web.loadDataWithBaseURL(null, "<!doctype html><html lang='fa' dir='rtl'><meta charset='utf-8'><meta name='viewport' content='width=device-width'><body style='font:18px Tahoma;line-height:2;padding:24px'><h1>این صفحه به اینترنت نیاز دارد</h1><p>اتصال اینترنت و دسترسی سایت را بررسی کنید. کلاس و اطلاعات حساب برای حفظ حریم خصوصی آفلاین ذخیره نمی‌شوند.</p><p><a href='https://www.learnsite.example/pages/admin_messenger.php'>تلاش دوباره برای باز کردن پیام‌رسان</a></p></body></html>", "text/html", "UTF-8", null); }
    /**
     * loadUrl does not pass through shouldOverrideUrlLoading, so the same offline fallbacks are
     * repeated here before loading.
     */
    private void navigate(String p) { Uri u = Uri.parse(SITE + p); if (!online()) { String local = bundled(u); if (local != null) { loadAsset(local); return; } if (p.equals("pages/classes.php")) { showOfflineNotice(); return; } } web.loadUrl(u.toString()); }
    /**
     * Converts dp to pixels and rounds half up. For example, 3dp at density 1.5 gives 4.5 + 0.5,
     * which becomes 5 pixels.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + .5f); }
    private void button(LinearLayout row, String label, Runnable action) {
        // The content description joins the icon and label with a space in place of the line
        // break.
        Button b = new Button(this); b.setText(label); b.setContentDescription(label.replace("\n", " ")); b.setAllCaps(false);
        b.setTextSize(11); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setTextColor(Color.rgb(45, 55, 98));
        b.setPadding(0, 0, 0, 0); GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.rgb(239, 243, 255)); bg.setCornerRadius(dp(14));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x335B6CFF), bg, null));
        // Width 0 with weight 1 makes the six buttons share the bar's width equally, each with a
        // small margin.
        b.setOnClickListener(v -> action.run()); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1); p.setMargins(dp(3), dp(4), dp(3), dp(4)); row.addView(b, p);
    }
    // The push bridge is optional and looked up by reflection.
    private void pushCall(String method, Class<?>[] types, Object... args) {
        // Methods are invoked with a null target, so they must be static with exactly the given
        // parameter types.
        try { Class.forName("ir.cysania.NativePushBridge").getMethod(method, types).invoke(null, args); }
        catch (ClassNotFoundException ignored) { if ("settings".equals(method)) Toast.makeText(this, "اعلان بومی در این نسخه آماده نیست.", Toast.LENGTH_LONG).show(); }
        catch (ReflectiveOperationException e) { Toast.makeText(this, "اعلان اکنون در دسترس نیست.", Toast.LENGTH_LONG).show(); }
    }
    private void handleDownload(String url, String userAgent, String contentDisposition, String suggestedMime) {
        if (url == null || url.isEmpty()) return;
        // Data URL branch. For example, "data:application/pdf;base64,AAAA" gives the meta
        // "application/pdf;base64" and the MIME type "application/pdf". A comma at index 5 or
        // earlier means there is no meta, and non-base64 payloads are ignored.
        if (url.startsWith("data:")) {
            int comma = url.indexOf(','); if (comma <= 5) return;
            String meta = url.substring(5, comma); if (!meta.contains(";base64")) return;
            String mime = meta.split(";")[0]; byte[] bytes;
            try { bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT); } catch (Exception e) { Toast.makeText(this, "ذخیرهٔ فایل ناموفق بود.", Toast.LENGTH_LONG).show(); return; }
            if (bytes.length == 0 || bytes.length > MAX_EXPORT_BYTES) return;
            try { openOrSaveExportFile(writeExportFile(bytes, URLUtil.guessFileName("worksheet", contentDisposition, mime), mime), mime); }
            catch (Exception e) { Toast.makeText(this, "ذخیرهٔ فایل ناموفق بود.", Toast.LENGTH_LONG).show(); }
            return;
        }
        if (url.startsWith("blob:")) {
            // Read the blob inside the page and hand it back as base64 through the JavaScript bridge.
            if (web == null || web.getUrl() == null || !isSite(Uri.parse(web.getUrl()))) return;
            // The name is picked before the script runs and passed back with the bytes.
            // JSONObject.quote makes each value a valid JavaScript string literal.
            String safeFileName = URLUtil.guessFileName("riyazi-worksheet", contentDisposition, suggestedMime);
            String script = "(function(){fetch(" + org.json.JSONObject.quote(url) + ").then(function(r){return r.blob();})"
                    + ".then(function(b){var rd=new FileReader();rd.onloadend=function(){var s=String(rd.result||'');var i=s.indexOf(',');"
                    + "if(i>=0&&window.RiyaziAndroidBridge){window.RiyaziAndroidBridge.saveBase64File(s.slice(i+1),"
                    + org.json.JSONObject.quote(safeFileName) + "," + org.json.JSONObject.quote(suggestedMime == null ? "" : suggestedMime) + ");}};rd.readAsDataURL(b);});})();";
            // The blob is read in the page as a data URL, its prefix up to the comma is cut off,
            // and the rest returns through saveBase64File.
            web.evaluateJavascript(script, null);
            return;
        }
        // Off-site download URLs are handed to an outside app instead of being fetched.
        Uri source = Uri.parse(url); if (!isSite(source)) { external(source); return; }
        String fallbackName = URLUtil.guessFileName(url, contentDisposition, suggestedMime);
        Toast.makeText(this, "در حال دریافت فایل…", Toast.LENGTH_SHORT).show();
        // A network fetch cannot run on the UI thread, so it runs on a worker. Only the final open
        // or error toast is posted back.
        new Thread(() -> {
            Uri current = source; String fileName = fallbackName; String mime = suggestedMime; HttpURLConnection connection = null;
            try {
                // Follow redirects by hand so that every hop stays on the site.
                for (int redirect = 0; redirect < 4; redirect++) {
                    if (!isSite(current)) throw new SecurityException("Off-site redirect");
                    connection = (HttpURLConnection) new java.net.URL(current.toString()).openConnection();
                    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(45_000);
                    // The WebView's cookies and user agent are sent, so the server sees the same
                    // session as the page.
                    String cookie = CookieManager.getInstance().getCookie(current.toString());
                    if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                    if (userAgent != null && !userAgent.isEmpty()) connection.setRequestProperty("User-Agent", userAgent);
                    int code = connection.getResponseCode();
                    if (code >= 300 && code < 400) {
                        String location = connection.getHeaderField("Location"); connection.disconnect(); connection = null;
                        if (location == null || location.isEmpty()) throw new IOException("Empty redirect");
                        current = Uri.parse(new java.net.URL(new java.net.URL(current.toString()), location).toString()); continue;
                    }
                    if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                    mime = connection.getContentType();
                    // Parameters are dropped from the content type, so "application/pdf;
                    // charset=binary" becomes "application/pdf".
                    if (mime != null && mime.contains(";")) mime = mime.split(";")[0].trim();
                    String header = connection.getHeaderField("Content-Disposition");
                    // The server's Content-Disposition and MIME type take priority over the values
                    // the WebView reported. The earlier name stays if the new guess is blank.
                    String betterName = URLUtil.guessFileName(current.toString(), header != null ? header : contentDisposition, mime != null ? mime : suggestedMime);
                    if (betterName != null && !betterName.trim().isEmpty()) fileName = betterName;
                    ByteArrayOutputStream buffered = new ByteArrayOutputStream(); int total = 0; byte[] chunk = new byte[8192];
                    try (InputStream input = connection.getInputStream()) {
                        // The running total stops the read as soon as it passes MAX_EXPORT_BYTES,
                        // before that chunk is buffered.
                        int read; while ((read = input.read(chunk)) != -1) { total += read; if (total > MAX_EXPORT_BYTES) throw new IOException("File too large"); buffered.write(chunk, 0, read); }
                    }
                    File output = writeExportFile(buffered.toByteArray(), fileName, mime == null || mime.isEmpty() ? suggestedMime : mime);
                    String finalMime = mime == null || mime.isEmpty() ? suggestedMime : mime;
                    runOnUiThread(() -> openOrSaveExportFile(output, finalMime)); return;
                }
                throw new IOException("Too many redirects");
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "دریافت فایل انجام نشد؛ دوباره تلاش کنید.", Toast.LENGTH_LONG).show());
            } finally { if (connection != null) connection.disconnect(); }
        }).start();
    }
    /**
     * Writes the bytes under cache/exports with a cleaned, time-stamped name, creating the folder
     * first, and returns the file for openOrSaveExportFile.
     */
    private File writeExportFile(byte[] bytes, String fileName, String mimeType) throws IOException {
        File directory = new File(getCacheDir(), "exports");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("exports dir failed");
        File output = new File(directory, safeExportFilename(fileName, mimeType));
        try (FileOutputStream out = new FileOutputStream(output)) { out.write(bytes); }
        return output;
    }

    /**
     * Runs at each onCreate and deletes exports last modified more than 86,400,000 ms (24 hours)
     * ago. If the folder does not exist, listFiles is null and nothing happens.
     */
    private void cleanupOldExports() {
        File directory = new File(getCacheDir(), "exports"); File[] files = directory.listFiles();
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File file : files) if (file.isFile() && file.lastModified() < cutoff) file.delete();
    }

    private void openOrSaveExportFile(File output, String mimeType) {
        if (output == null || !output.isFile()) return;
        String actualMime = resolveExportMime(output.getName(), mimeType);
        // The URI uses the app's export provider authority with the cache file name as its only
        // path segment, and read access is granted to the chosen viewer.
        Uri view = new Uri.Builder().scheme("content").authority("ir.cysania.exportprovider").appendPath(output.getName()).build();
        Intent open = new Intent(Intent.ACTION_VIEW); open.setDataAndType(view, actualMime); open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { if (open.resolveActivity(getPackageManager()) != null) { startActivity(Intent.createChooser(open, "باز کردن فایل")); return; } }
        catch (ActivityNotFoundException ignored) {}

        // When no viewer can be launched, this falls back to a create-document dialog.
        // onActivityResult then copies pendingSaveFile into the chosen location.
        pendingSaveFile = output;
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT); save.addCategory(Intent.CATEGORY_OPENABLE); save.setType(actualMime);
        save.putExtra(Intent.EXTRA_TITLE, output.getName());
        try { startActivityForResult(save, FILE_SAVE_REQUEST); }
        catch (ActivityNotFoundException | SecurityException e) { pendingSaveFile = null; Toast.makeText(this, "برنامه‌ای برای باز کردن یا ذخیرهٔ فایل یافت نشد.", Toast.LENGTH_LONG).show(); }
    }

    /**
     * A known file extension overrides the given type. Without one, the fallback is used, or
     * application/octet-stream when the fallback is empty.
     */
    static String resolveExportMime(String filename, String fallback) {
        String name = filename.toLowerCase(Locale.ROOT);
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (name.endsWith(".doc")) return "application/msword";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return fallback == null || fallback.isEmpty() ? "application/octet-stream" : fallback;
    }

    private static String safeExportFilename(String requested, String mimeType) {
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        String rawName = requested == null ? "" : requested.toLowerCase(Locale.ROOT);
        // The MIME type is checked before the name, and anything unmatched becomes .pdf. For
        // example, type application/msword with name notes.txt gives .doc.
        String extension = mime.contains("wordprocessingml") || rawName.endsWith(".docx") ? ".docx"
                : mime.contains("msword") || rawName.endsWith(".doc") ? ".doc"
                : mime.contains("android.package-archive") || rawName.endsWith(".apk") ? ".apk" : ".pdf";
        // Removes one trailing extension of one to eight characters. For example, "My
        // Sheet.v2.docx" becomes "My Sheet.v2".
        String leaf = requested == null ? "worksheet" : requested.replaceAll("\\.[^.]{1,8}$", "");
        // Runs of other characters become "-" and dashes at the ends are trimmed, so "My Sheet.v2"
        // gives "My-Sheet.v2" and "$$$" gives an empty name.
        leaf = leaf.replaceAll("[^A-Za-z0-9._-]+", "-").replaceAll("^-+|-+$", "");
        if (leaf.isEmpty()) leaf = "riyazi-worksheet";
        if (leaf.length() > 64) leaf = leaf.substring(0, 64);
        // The millisecond timestamp keeps repeated exports with the same name apart, for example
        // "My-Sheet.v2-<millis>.docx".
        return leaf + "-" + System.currentTimeMillis() + extension;
    }
}
