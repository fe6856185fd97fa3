/*
 * Reads the device contacts for a site page. The query runs off the UI thread, and the list comes
 * back to the page as a window event 'riyazi:contacts' only while the page's guard still holds.
 */
package ir.cysania;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.webkit.WebView;

import org.json.JSONObject;

final class ContactReader {
    /** Tells whether the page that asked for the contacts is still the one shown. */
    interface SiteGuard { boolean ok(); }

    private ContactReader() {}

    static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hands the page detail.contacts as [{name, phone}], one entry per phone number. Without the
     * permission nothing is queried and the list is empty.
     */
    static void readAsync(Activity activity, WebView web, SiteGuard guard) {
        boolean permitted = hasPermission(activity);
        new Thread(() -> {
            StringBuilder contacts = new StringBuilder();
            if (permitted) try (Cursor c = activity.getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME)) {
                while (c != null && c.moveToNext()) {
                    if (contacts.length() > 0) contacts.append(',');
                    contacts.append("{name:").append(JSONObject.quote(c.getString(0))).append(",phone:").append(JSONObject.quote(c.getString(1))).append('}');
                }
            } catch (RuntimeException ignored) {}
            String script = "window.dispatchEvent(new CustomEvent('riyazi:contacts',{detail:{contacts:[" + contacts + "]}}));";
            activity.runOnUiThread(() -> { if (guard.ok()) web.evaluateJavascript(script, null); });
        }).start();
    }
}
