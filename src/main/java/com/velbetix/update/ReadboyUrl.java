/*
 * Reads one app store URL string from a content provider and returns null when the provider is
 * absent or has no rows.
 */
package com.velbetix.update;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ReadboyUrl {

    public static String get(Context ctx) {
        Uri myUri = Uri.parse("content://com.readboy.appstore/appstoreurl");   
        Cursor cur = ctx.getContentResolver().query(myUri, null, null, null, null);  
        String appurl = null;
        if (cur != null) {
            if (cur.moveToFirst()) {
                // Only the first row is read, and getColumnIndexOrThrow throws if the provider has
                // no app_url column.
                int nameColumn = cur.getColumnIndexOrThrow("app_url");   
                appurl  = cur.getString(nameColumn);   
                Log.i("ReadboyUrl", "[get] appurl="+appurl); 
            } else {
                Log.i("ReadboyUrl", "[get] query failure!");
            }
            cur.close();
        } 

        return appurl;
    }
}
