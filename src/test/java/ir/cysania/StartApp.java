/*
 * Drives the activity through its full start-up lifecycle, then reads the root layout by position:
 * child 1 is treated as the button row and child 0 as the WebView. The WebView's shadow reveals
 * whether it loaded a URL or inline HTML.
 */
package ir.cysania;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of the start: launches MainActivity under Robolectric as a launcher would and
 * prints the six button labels and what the WebView shows. Run it with mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("ir.cysania", "ir.cysania.MainActivity");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The casts assume this layout shape and throw ClassCastException if it changes.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup nav = (ViewGroup) root.getChildAt(1);
        for (int i = 0; i < nav.getChildCount(); i++) System.out.println("button: " + ((Button) nav.getChildAt(i)).getText().toString().replace("\n", " "));
        ShadowWebView web = shadowOf((WebView) root.getChildAt(0));
        // A null inline load means the page came from a URL, or nothing was loaded at all, which
        // prints null.
        if (web.getLastLoadDataWithBaseURL() == null) { System.out.println("web view loads: " + web.getLastLoadedUrl()); return; }
        // The lazy match stops at the first closing tag. Without DOTALL it cannot span line
        // breaks, so it falls back to untitled.
        Matcher title = Pattern.compile("<title>(.*?)</title>|<h1>(.*?)</h1>").matcher(web.getLastLoadDataWithBaseURL().data);
        // For "<h1>Hi</h1>", group(1) is null, so "Hi" comes from group(2).
        System.out.println("web view shows the page: " + (title.find() ? (title.group(1) != null ? title.group(1) : title.group(2)) : "(untitled)"));
    }
}
