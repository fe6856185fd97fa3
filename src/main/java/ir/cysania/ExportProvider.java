/*
 * Serves the export files that MainActivity writes under cache/exports, read-only, as
 * content://ir.cysania.exportprovider/<file name>, so that the viewer it opens can read them.
 */
package ir.cysania;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lookups go through file() in both openFile and query; getType only looks at the name, and
 * insert, update and delete change nothing.
 */
public class ExportProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /** The file that the URI's only path segment names, if it lies in the exports folder itself. */
    private File file(Uri uri) throws FileNotFoundException {
        try {
            // Both paths are canonicalized before the parent check. For example, the single
            // encoded segment ..%2Fsecret.pdf decodes to ../secret.pdf and resolves to the cache
            // folder itself, so it fails the equals test.
            File directory = new File(getContext().getCacheDir(), "exports").getCanonicalFile();
            // A URI with zero or several path segments gives null here and so falls through to the
            // exception.
            File file = uri.getPathSegments().size() != 1 ? null : new File(directory, uri.getLastPathSegment()).getCanonicalFile();
            if (file != null && directory.equals(file.getParentFile()) && file.isFile()) return file;
        } catch (IOException ignored) {}
        // Rejected names, missing files and canonicalization errors all end in this same
        // FileNotFoundException.
        throw new FileNotFoundException("No export " + uri);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is not consulted, so even a write request gets a read-only
        // descriptor.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // The MIME type is derived from the last segment's name alone, without checking that such
        // a file exists.
        return uri.getLastPathSegment() == null ? null : MainActivity.resolveExportMime(uri.getLastPathSegment(), null);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        // A URI that file() rejects gives a null cursor instead of an exception.
        try { file = file(uri); } catch (FileNotFoundException e) { return null; }
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        // Requested columns other than display name and size stay null in the single row.
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1); cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
