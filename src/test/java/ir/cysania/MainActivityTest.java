/*
 * Drives MainActivity under Robolectric and checks what it does through its WebView, buttons,
 * bridge and intents. Each test calls start(), which can first mark the active network as
 * validated for the online case, builds and resumes the activity, and then binds the WebView and
 * its shadow through bind(). page() imitates a navigation by pushing a history entry and firing
 * the client's start and finish callbacks. bridge() calls a JavaScript interface method by
 * reflection and drains the main looper, and await() polls background work while idling the
 * looper. For downloads, serveSite() reroutes every https URL in the JVM to one loopback
 * HttpServer that records the cookie and user agent it receives.
 */
package ir.cysania;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SITE = "https://www.learnsite.example/";
    /**
     * controller, activity, web and sw are filled by start() and must be refreshed with bind()
     * after controller.recreate(), because recreation makes a new activity and WebView.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    ShadowWebView sw;

    void start(boolean online, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // When this branch is skipped, the network has no validated capability, and the tests use
        // that as the offline case, where bundled pages are shown.
        if (online) {
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), c);
        }
        // setup() takes the activity through create, start and resume, so its first page is
        // already requested when bind() runs.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        bind();
    }

    void bind() {
        activity = controller.get();
        // Expects a container as the content view: its child 0 is the WebView and its child 1 is
        // the button row that click() uses.
        web = (WebView) root().getChildAt(0);
        sw = shadowOf(web);
    }

    ViewGroup root() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    void click(int button) { ((ViewGroup) root().getChildAt(1)).getChildAt(button).performClick(); }

    /** The page the WebView shows, as the WebView tells its clients. */
    void page(String url) {
        // The history entry goes in before the callbacks, so the shadow already reports the new
        // page as current while the activity's callbacks run.
        sw.pushEntryToHistory(url);
        client().onPageStarted(web, url, null);
        client().onPageFinished(web, url);
    }

    WebViewClient client() { return sw.getWebViewClient(); }
    WebChromeClient chrome() { return sw.getWebChromeClient(); }

    Object bridge(String name, Object... args) throws Exception {
        // The interface is registered under RiyaziAndroidBridge, the same name the injected blob
        // script calls.
        Object bridge = sw.getJavascriptInterface("RiyaziAndroidBridge");
        // The first declared method with a matching name is invoked, whatever its parameters. The
        // looper is idled afterwards so that UI work posted by the call has run before the test
        // asserts.
        for (Method m : bridge.getClass().getDeclaredMethods()) if (m.getName().equals(name)) {
            m.setAccessible(true); Object result = m.invoke(bridge, args); idle(); return result;
        }
        throw new NoSuchMethodException(name);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Waits up to 1000 rounds of 10 ms, about ten seconds, and idles the main looper each
        // round so runOnUiThread posts from background threads get executed; the assert then fails
        // the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the HTML of the last loadDataWithBaseURL call, which is how bundled offline pages
     * and the notice appear, or null if there was none.
     */
    String shown() { return sw.getLastLoadDataWithBaseURL() == null ? null : sw.getLastLoadDataWithBaseURL().data; }

    String asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Builds a WebResourceRequest proxy that answers only getUrl, isForMainFrame and
        // getMethod, always with GET as the method.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> switch (m.getName()) { case "getUrl" -> Uri.parse(url); case "isForMainFrame" -> mainFrame; case "getMethod" -> "GET"; default -> null; });
    }

    // The start, the six buttons and the contacts bridge.

    @Test public void startsOnHomePageOnline() {
        start(true, new Intent());
        // With the network validated, the first load is the site's home page rather than a bundled
        // one.
        assertEquals(SITE + "index.php", sw.getLastLoadedUrl());
    }

    @Test public void eachButtonDoesWhatItsLambdaSays() {
        start(true, new Intent());
        String[] pages = {"index.php", "pages/grade.php", "pages/classes.php", "pages/about.php"};
        // Going from button 3 down to 0 makes each click load a different URL from the one before,
        // even button 0's index.php, which was also the start URL.
        for (int i = 3; i >= 0; i--) { click(i); assertEquals(SITE + pages[i], sw.getLastLoadedUrl()); }
        page(SITE + "pages/grade.php"); page(SITE + "pages/about.php");
        // The two pages pushed just before make back possible, so button 4 calls goBack exactly
        // once.
        click(4);
        assertEquals(1, sw.getGoBackInvocations());
        click(5);
        assertEquals("اعلان بومی در این نسخه آماده نیست.", ShadowToast.getTextOfLatestToast());
        page(SITE + "index.php?bye=1");
        // The toast count stays at one, so finishing a page with bye=1 shows no further toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void contactsPermissionIsToldOnlyToSitePages() throws Exception {
        start(false, new Intent());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        page("https://elsewhere.example/");
        // The permission is granted, yet the bridge reports false while an off-site page is shown
        // and true only once a page under SITE is current.
        assertEquals(false, bridge("hasContactsPermission"));
        page(SITE + "index.php");
        assertEquals(true, bridge("hasContactsPermission"));
    }

    /**
     * Ignores the URI and selection and returns two rows in whatever projection is asked for, so
     * the reader's name and number columns fill in that order; the second name holds double quotes
     * to exercise escaping.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"سارا", "0912 000 1111"}); c.addRow(new Object[] {"Ali \"A\"", "+98 21 5555"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void readContactsDeliversTheContactsToThePage() throws Exception {
        start(false, new Intent());
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        page(SITE + "pages/classes.php");
        bridge("readContacts");
        // The reader posts from its own thread, so the test polls until a script has been
        // evaluated.
        await(() -> sw.getLastEvaluatedJavascript() != null);
        // JSONObject.quote turns the inner quotes of the second name into \" in the script, which
        // the Java literal writes as \\\".
        assertEquals("window.dispatchEvent(new CustomEvent('riyazi:contacts',{detail:{contacts:[{name:\"سارا\",phone:\"0912 000 1111\"},"
                + "{name:\"Ali \\\"A\\\"\",phone:\"+98 21 5555\"}]}}));", sw.getLastEvaluatedJavascript());
    }

    @Test public void contactsStopWhenThePageChanged() throws Exception {
        start(false, new Intent());
        page(SITE + "pages/classes.php");
        bridge("readContacts");
        // No provider and no permission here, so the list would be empty. The page changes before
        // the background post runs, so the guard is false and nothing is evaluated.
        page(SITE + "index.php");
        // The sleep gives the reading thread time to post before the looper is drained.
        Thread.sleep(200); idle();
        assertNull(sw.getLastEvaluatedJavascript());
    }

    @Test public void contactsPermissionAnswerReachesThePage() throws Exception {
        start(false, new Intent());
        page(SITE + "index.php");
        bridge("requestContactsPermission");
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The answer comes back as the window event riyaziapp:contacts-permission, and its granted
        // flag follows the dialog's result.
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(sw.getLastEvaluatedJavascript().contains("'riyazi:contacts-permission',{detail:{granted:true}}"));
        bridge("requestContactsPermission");
        answer(PackageManager.PERMISSION_DENIED);
        assertTrue(sw.getLastEvaluatedJavascript().contains("'riyazi:contacts-permission',{detail:{granted:false}}"));
    }

    /** Answers the last permission dialog as the system does. */
    void answer(int result) {
        // Replays the dialog's result through the activity-result path under the internal
        // requestPermissions key. The results array holds one entry, so it only fits
        // single-permission requests.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    // Offline pages and app images.

    @Test public void offlineButtonsShowBundledPagesOrTheNotice() throws Exception {
        start(false, new Intent());
        // Offline, the start screen is the bundled offline.html, compared byte for byte with the
        // asset.
        assertEquals(asset("offline.html"), shown());
        click(1); assertEquals(asset("lessons.html"), shown());
        click(3); assertEquals(asset("about.html"), shown());
        // Button 2 has no bundled page, so it shows the needs-internet notice; the loop back to
        // button 0 returns to offline.html.
        click(2); assertTrue(shown().contains("این صفحه به اینترنت نیاز دارد"));
        click(0); assertEquals(asset("offline.html"), shown());
        // No URL is ever passed to loadUrl while offline.
        assertNull(sw.getLastLoadedUrl());
    }

    @Test public void siteLinkTappedOfflineIsAnsweredWithTheBundledPage() throws Exception {
        start(false, new Intent());
        // The query string does not affect the mapping: about.php?x=1 still gets about.html, and
        // returning true keeps the WebView from loading the link.
        assertTrue(client().shouldOverrideUrlLoading(web, request(SITE + "pages/about.php?x=1", true)));
        assertEquals(asset("about.html"), shown());
    }

    @Test public void loadErrorsOfTheCurrentPageShowTheFallback() throws Exception {
        start(false, new Intent());
        client().onPageStarted(web, SITE + "pages/grade.php", null);
        client().onReceivedError(web, request(SITE + "pages/grade.php", true), null);
        assertEquals(asset("lessons.html"), shown());
        client().onPageStarted(web, SITE + "pages/admin_messenger.php", null);
        // An error for a URL other than the page that just started is ignored, so lessons.html
        // stays on screen.
        client().onReceivedError(web, request(SITE + "index.php", true), null);
        assertEquals(asset("lessons.html"), shown());
        client().onReceivedError(web, request(SITE + "pages/admin_messenger.php", true), null);
        // admin_messenger.php has no bundled page, so its own error brings up the notice.
        assertTrue(shown().contains("این صفحه به اینترنت نیاز دارد"));
    }

    @Test public void appImagesAreServedFromAssets() throws Exception {
        start(false, new Intent());
        // Paths under images/ on the app-assets host are served from assets/app-images, with the
        // type taken from the .jpg name.
        WebResourceResponse image = client().shouldInterceptRequest(web, request("https://appassets.learnsite.example/images/logo.jpg", true));
        assertEquals("image/jpeg", image.getMimeType());
        assertArrayEquals(activity.getAssets().open("app-images/logo.jpg").readAllBytes(), image.getData().readAllBytes());
        // A missing image and a path outside images/ both get a 404 with an empty body rather than
        // null, so the WebView uses that response instead of loading the URL itself.
        for (String missing : new String[] {"images/none.jpg", "other/logo.jpg"}) {
            WebResourceResponse notFound = client().shouldInterceptRequest(web, request("https://appassets.learnsite.example/" + missing, true));
            assertEquals(404, notFound.getStatusCode());
            assertEquals(0, notFound.getData().readAllBytes().length);
        }
        // The same path on the site host returns null and is left to the WebView.
        assertNull(client().shouldInterceptRequest(web, request(SITE + "images/logo.jpg", true)));
    }

    // Exports.

    File exports() { return new File(activity.getCacheDir(), "exports"); }

    Intent viewed() {
        // Exports are opened through a chooser, and this consumes that started intent and returns
        // the viewer intent inside it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** Adds an app that handles the given intent, as the system chooser or a viewer does on a device. */
    void handler(String name, IntentFilter filter) {
        ComponentName app = new ComponentName(name, name + ".Main");
        // The DEFAULT category lets implicit intents from startActivity resolve to this fake app.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test public void dataDownloadIsExportedThroughTheProvider() throws Exception {
        start(false, new Intent());
        handler("viewer.example", IntentFilter.create(Intent.ACTION_VIEW, "*/*"));
        sw.getDownloadListener().onDownloadStart("data:text/plain,hello", "", null, "text/plain", 5);
        // A text/plain data URL is not exported, and list() returns null because the exports
        // folder was never created.
        assertNull(exports().list());
        sw.getDownloadListener().onDownloadStart("data:application/pdf;base64,JVBERi0xLjQK", "", null, "application/pdf", 9);
        File[] files = exports().listFiles();
        // The base64 payload decodes to the nine bytes that are read back as the PDF header below;
        // SIZE reports the same 9.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".pdf"));
        Intent view = viewed();
        assertEquals(Uri.parse("content://ir.cysania.exportprovider/" + files[0].getName()), view.getData());
        // Without the read grant, the viewer could not open the provider URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) { assertEquals("%PDF-1.4\n", new String(in.readAllBytes(), StandardCharsets.US_ASCII)); }
        assertEquals("application/pdf", activity.getContentResolver().getType(view.getData()));
        try (Cursor c = activity.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(files[0].getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(9, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test public void providerServesOnlyFilesInTheExportsFolder() throws Exception {
        start(false, new Intent());
        // secret.pdf sits in the cache folder, one level above exports, which is reached only
        // through a .. segment.
        Files.write(new File(activity.getCacheDir(), "secret.pdf").toPath(), new byte[1]);
        exports().mkdirs();
        for (String name : new String[] {"..%2Fsecret.pdf", "missing.pdf"}) {
            Uri uri = Uri.parse("content://ir.cysania.exportprovider/" + name);
            assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openInputStream(uri));
        }
    }

    @Test public void withoutViewerTheSaveAsDialogCopiesTheExport() throws Exception {
        start(false, new Intent());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent; no
        // ACTION_VIEW handler is added, so the test expects an ACTION_CREATE_DOCUMENT request.
        shadowOf(activity.getApplication()).checkActivities(true);
        handler("android", new IntentFilter(Intent.ACTION_CHOOSER));
        IntentFilter filter = IntentFilter.create(Intent.ACTION_CREATE_DOCUMENT, "application/pdf");
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        handler("documents.example", filter);
        File chosen = new File(activity.getFilesDir(), "chosen.pdf");
        // A cancelled save must leave no file behind; the OK round then copies the export into the
        // chosen URI.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            sw.getDownloadListener().onDownloadStart("data:application/pdf;base64,JVBERi0xLjQK", "", null, "application/pdf", 9);
            ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
            activity.onActivityResult(save.requestCode, result, new Intent().setData(Uri.fromFile(chosen)));
            assertEquals(result == Activity.RESULT_OK, chosen.exists());
        }
        assertEquals("%PDF-1.4\n", new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.US_ASCII));
    }

    @Test public void bridgeExportsOnlyFromSitePages() throws Exception {
        start(false, new Intent());
        String docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        page("https://elsewhere.example/");
        bridge("saveBase64File", "UEsDBA==", "My Sheet.docx", docx);
        // A call from an off-site page writes nothing, so the folder does not even exist.
        assertNull(exports().list());
        page(SITE + "pages/grade.php");
        handler("viewer.example", IntentFilter.create(Intent.ACTION_VIEW, "*/*"));
        bridge("saveBase64File", "UEsDBA==", "My Sheet.docx", docx);
        File[] files = exports().listFiles();
        // The name My Sheet.docx becomes My-Sheet-<digits>.docx: the space turns into a hyphen and
        // digits go before the extension. UEsDBA== decodes to the bytes P, K, 3, 4.
        assertTrue(files[0].getName().matches("My-Sheet-\\d+\\.docx"));
        assertArrayEquals(new byte[] {'P', 'K', 3, 4}, Files.readAllBytes(files[0].toPath()));
        assertEquals(docx, viewed().getType());
    }

    @Test public void blobDownloadIsHandedBackThroughTheBridge() {
        start(false, new Intent());
        page(SITE + "pages/grade.php");
        // A blob: URL is handed to a script run in the page, which fetches it there and passes the
        // data back through saveBase64File.
        sw.getDownloadListener().onDownloadStart("blob:https://www.learnsite.example/77", "", "attachment; filename=\"sheet.pdf\"", "application/pdf", 0);
        String script = sw.getLastEvaluatedJavascript();
        assertTrue(script.startsWith("(function(){fetch(\"blob:https:\\/\\/www.learnsite.example\\/77\")"));
        // The file name comes from the Content-Disposition header and the type from the mimetype
        // argument; both are JSON-quoted, so slashes appear as \/.
        assertTrue(script.contains("window.RiyaziAndroidBridge.saveBase64File(s.slice(i+1),\"sheet.pdf\",\"application\\/pdf\")"));
    }

    static HttpServer server;
    /**
     * These are volatile because the server thread writes them and the test thread reads them.
     */
    static volatile String cookie, agent;

    /** Stands for the site server: every https connection goes to a server on loopback. */
    static synchronized void serveSite() throws IOException {
        // The server and URL handler are set up only once per JVM, because
        // URL.setURLStreamHandlerFactory throws an Error if called a second time.
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            cookie = x.getRequestHeaders().getFirst("Cookie"); agent = x.getRequestHeaders().getFirst("User-Agent");
            String path = x.getRequestURI().getPath();
            // /start redirects to a site path with a query, /away redirects to another host, and
            // every other path returns a small PDF with a charset parameter and an attachment file
            // name.
            if (path.equals("/start") || path.equals("/away")) {
                x.getResponseHeaders().set("Location", path.equals("/start") ? "/files/sheet?id=3" : "https://elsewhere.example/files/sheet");
                x.sendResponseHeaders(302, -1);
            } else {
                byte[] body = "%PDF-server".getBytes(StandardCharsets.US_ASCII);
                x.getResponseHeaders().set("Content-Type", "application/pdf; charset=binary");
                x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"report.pdf\"");
                x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body);
            }
            x.close();
        });
        server.start();
        InetSocketAddress address = server.getAddress();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                // Only u.getFile(), the path and query, is kept; the host is dropped, so requests
                // for the site and for other hosts alike reach this server.
                return new URL("http", address.getHostString(), address.getPort(), u.getFile()).openConnection();
            }
        });
    }

    @Test public void siteDownloadIsFetchedWithThePageSession() throws Exception {
        serveSite();
        start(false, new Intent());
        handler("viewer.example", IntentFilter.create(Intent.ACTION_VIEW, "*/*"));
        CookieManager.getInstance().setCookie(SITE, "sid=42");
        // The user agent passed to onDownloadStart and the site cookie from CookieManager are
        // expected on the fetch, which follows the /start redirect.
        sw.getDownloadListener().onDownloadStart(SITE + "start", "LearnSiteTest/1", null, "application/octet-stream", 0);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The charset parameter is removed from the response type, leaving application/pdf, and
        // report.pdf becomes report-<digits>.pdf.
        assertEquals("application/pdf", viewed().getType());
        assertEquals("sid=42", cookie);
        assertEquals("LearnSiteTest/1", agent);
        File[] files = exports().listFiles();
        assertTrue(files[0].getName().matches("report-\\d+\\.pdf"));
        assertEquals("%PDF-server", new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.US_ASCII));
        // The server would answer /away's redirect too, so the failure toast shows that the
        // activity itself refuses to follow a redirect off the site. No viewer opens and the
        // export count stays at one.
        sw.getDownloadListener().onDownloadStart(SITE + "away", "LearnSiteTest/1", null, "application/octet-stream", 0);
        await(() -> "دریافت فایل انجام نشد؛ دوباره تلاش کنید.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, exports().list().length);
    }

    @Test public void offSiteDownloadGoesToAnOutsideApp() {
        start(false, new Intent());
        // An off-site download goes out as an ACTION_VIEW of the original URL, and nothing is
        // written to exports.
        sw.getDownloadListener().onDownloadStart("https://elsewhere.example/a.pdf", "", null, "application/pdf", 0);
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("https://elsewhere.example/a.pdf"), out.getData());
        assertNull(exports().list());
    }

    @Test public void oldExportsAreDeletedAtStart() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exports");
        File old = new File(dir, "old.pdf"), fresh = new File(dir, "fresh.pdf");
        dir.mkdirs(); Files.write(old.toPath(), new byte[1]); Files.write(fresh.toPath(), new byte[1]);
        // Ages of 25 and 23 hours put the cutoff for deletion between the two. The files exist
        // before start() so that the cleanup at launch sees them.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        fresh.setLastModified(System.currentTimeMillis() - 23L * 60 * 60 * 1000);
        start(false, new Intent());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    // Links, back navigation, the file chooser, web permissions, printing and the messenger page.

    @Test public void linksAreRoutedByWhereTheyLead() {
        start(true, new Intent());
        // false lets the WebView load site pages itself; an off-site http link returns true and is
        // sent out as ACTION_VIEW.
        assertFalse(client().shouldOverrideUrlLoading(web, request(SITE + "pages/classes.php", true)));
        assertTrue(client().shouldOverrideUrlLoading(web, request("http://elsewhere.example/x", true)));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("http://elsewhere.example/x"), out.getData());
        assertTrue(client().shouldOverrideUrlLoading(web, request("mailto:a@elsewhere.example", true)));
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://elsewhere.example/frame", false)));
        // The mailto link is claimed and the off-site sub-frame is left alone, and neither of them
        // starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void backWalksTheHistoryThenFallsBack() {
        start(true, new Intent());
        click(1); click(4);
        // Back with no history loads the home page instead.
        assertEquals(SITE + "index.php", sw.getLastLoadedUrl());
        page(SITE + "pages/grade.php"); page(SITE + "pages/about.php");
        // After two pages, the back key goes back one entry; with no history left, the down and up
        // pair below finishes the activity, since default back handling runs on key up.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(SITE + "pages/grade.php", web.getUrl());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    static WebChromeClient.FileChooserParams mode(int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // createIntent returns null, yet the activity still starts a chooser wrapping
            // ACTION_GET_CONTENT.
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Opens the picker from the shown page, then lets the page change and the picker answer. */
    Uri[] pick(String pageAtAnswer, int result, Uri chosen) {
        // Uri.EMPTY marks a picker that was never answered, so a null result means the callback
        // ran with null.
        Uri[][] answer = {{Uri.EMPTY}};
        assertTrue(chrome().onShowFileChooser(web, value -> answer[0] = value, mode(WebChromeClient.FileChooserParams.MODE_OPEN)));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // When no picker was started, the callback has already been answered at once.
        if (picker == null) return answer[0];
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        page(pageAtAnswer);
        activity.onActivityResult(picker.requestCode, result, new Intent().setData(chosen));
        return answer[0];
    }

    @Test public void fileChooserHandsContentOnlyToThePageThatAsked() {
        start(false, new Intent());
        Uri content = Uri.parse("content://docs.example/document/1");
        String classes = SITE + "pages/classes.php";
        page(classes);
        assertArrayEquals(new Uri[] {content}, pick(classes, Activity.RESULT_OK, content));
        assertNull(pick(classes, Activity.RESULT_CANCELED, content));
        assertNull(pick(classes, Activity.RESULT_OK, Uri.parse("file:///sdcard/a.pdf")));
        assertNull(pick(SITE + "index.php", Activity.RESULT_OK, content));
        Uri[][] answer = {{Uri.EMPTY}};
        assertTrue(chrome().onShowFileChooser(web, value -> answer[0] = value, mode(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        // Multiple-selection mode is answered null at once, without a picker.
        assertNull(answer[0]);
        page("https://elsewhere.example/");
        // From an off-site page no picker opens, and the answer is null.
        assertNull(pick(classes, Activity.RESULT_OK, content));
    }

    static class Ask extends PermissionRequest {
        final Uri origin; final String[] resources; String[] granted; boolean denied;
        Ask(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * The looper is idled because the activity may answer the request through a post.
     */
    Ask ask(String origin, String... resources) { Ask a = new Ask(origin, resources); chrome().onPermissionRequest(a); idle(); return a; }

    @Test public void webPermissionsGiveTheSiteOnlyMicrophoneAndMediaId() {
        start(false, new Intent());
        page(SITE + "pages/classes.php");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE, media = PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, camera = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        // Camera is dropped while microphone and media id are granted. A request for camera alone,
        // or from another origin, is denied.
        assertArrayEquals(new String[] {audio, media}, ask(SITE, camera, audio, media).granted);
        assertTrue(ask(SITE, camera).denied);
        assertTrue(ask("https://elsewhere.example", audio).denied);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Ask waiting = ask(SITE, audio);
        // Without RECORD_AUDIO, the request waits for the system dialog and neither grants nor
        // denies yet.
        assertFalse(waiting.denied || waiting.granted != null);
        answer(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[] {audio}, waiting.granted);
        Ask refused = ask(SITE, audio);
        answer(PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);
        Ask cancelled = ask(SITE, audio);
        // A request cancelled before the dialog answers is never granted or denied, even when the
        // answer is a grant.
        chrome().onPermissionRequestCanceled(cancelled); idle();
        answer(PackageManager.PERMISSION_GRANTED);
        assertFalse(cancelled.denied || cancelled.granted != null);
    }

    /** Records print jobs: Robolectric's host has no print service. */
    @Implements(PrintManager.class)
    public static class ShadowPrinter {
        static final List<String> jobs = new ArrayList<>();
        /**
         * The static list collects job names; returning null is enough because the test reads only
         * the names.
         */
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) { jobs.add(name); return null; }
    }

    @Config(shadows = ShadowPrinter.class)
    @Test public void printPageStartsAPrintJobForSitePages() throws Exception {
        start(false, new Intent());
        page("https://elsewhere.example/");
        bridge("printPage");
        // An off-site page starts no print job; a site page starts exactly one, under the
        // worksheet job name.
        assertEquals(List.of(), ShadowPrinter.jobs);
        page(SITE + "pages/grade.php");
        bridge("printPage");
        assertEquals(List.of("LearnSite-Worksheet"), ShadowPrinter.jobs);
    }

    @Test public void messengerExtraOpensTheMessenger() {
        start(true, new Intent().putExtra("open_messenger", true));
        assertEquals(SITE + "pages/admin_messenger.php", sw.getLastLoadedUrl());
        click(0);
        // Button 0 leaves the messenger first, so the second assert shows that a new intent with
        // the extra opens it again.
        controller.newIntent(new Intent().putExtra("open_messenger", true));
        assertEquals(SITE + "pages/admin_messenger.php", sw.getLastLoadedUrl());
    }

    @Test public void historyIsKeptAcrossRecreation() {
        start(true, new Intent());
        page(SITE + "pages/grade.php"); page(SITE + "pages/about.php");
        controller.recreate(); bind();
        // After recreation, the new WebView shows the last page, can still go back, and its last
        // loadUrl is about.php rather than the home page.
        assertEquals(SITE + "pages/about.php", web.getUrl());
        assertTrue(web.canGoBack());
        assertEquals(SITE + "pages/about.php", sw.getLastLoadedUrl());
    }
}
