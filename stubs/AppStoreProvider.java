/*
 * Stand-in for the app store's content provider, which can't be had here; not part of the library.
 * It holds the URL inserted as "app_url" and answers a query with it as one row, with no row while it holds none.
 * Register it under the authority that ReadboyUrl queries (Robolectric.setupContentProvider).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class AppStoreProvider extends ContentProvider {

    private String mAppUrl;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "app_url" });
        if (mAppUrl != null) {
            cursor.addRow(new Object[] { mAppUrl });
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mAppUrl = values.getAsString("app_url");
        return uri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
