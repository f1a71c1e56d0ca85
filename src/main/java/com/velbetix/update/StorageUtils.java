/*
 * Gives the app's external cache directory, where the downloaded apk is written and later looked
 * for.
 */
package com.velbetix.update;

import android.content.Context;

import java.io.File;

/**
 * folder the apk is downloaded to, the one UpdateApkCheck looks in
 */
public class StorageUtils {

    public static File getCacheDirectory(Context context) {
        return context.getExternalCacheDir();
    }
}
