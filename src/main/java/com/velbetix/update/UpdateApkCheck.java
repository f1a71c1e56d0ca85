/*
 * Looks in the app's external cache directory for a downloaded APK and reports its version code
 * when it belongs to this same app. A lazily made singleton keeps the context and DownLoadSavePrg
 * from the latest call, and each call also resets mMaxVersion. It returns 0 when nothing usable is
 * found, and -1 while DownLoadSavePrg still holds records for that file name and the given
 * version.
 */
package com.velbetix.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Map;

public class UpdateApkCheck{
    private Context mCtx;
    private DownLoadSavePrg mDownLoadSavePrg;
    private int mMaxVersion = 0;

	public static UpdateApkCheck mUpdateApkCheck;

	private UpdateApkCheck() {}

	public static UpdateApkCheck getInstance() {
		if (mUpdateApkCheck == null) {
			synchronized(UpdateApkCheck.class) {
				if (mUpdateApkCheck == null) {
					mUpdateApkCheck = new UpdateApkCheck();
				}
			}
		}

		return mUpdateApkCheck;
	}

	public int getMaxApkVersion(Context ctx, int version) throws Exception {

		mMaxVersion = 0;
		mCtx = ctx;
		mDownLoadSavePrg = new DownLoadSavePrg(ctx);

        String path=ctx.getExternalCacheDir()+"";
        File file = new File(path);
        File[] array = file.listFiles();
		// A missing cache directory or an unreadable listing gives null here, so the method
		// returns 0.
		if (array == null) {
			return 0;
		}
		String fileName = null;
		boolean find = false;
		int idx = 0;
        // Only the first .apk in listing order is checked, and idx keeps that file's index after
        // the break.
        for(idx=0; idx < array.length; idx++) {
			fileName = array[idx].getName();
			if(fileName.endsWith(".apk")) {
				find = true;
				break;
			}
        }

		if (find == false) {
			return 0;
		}

		String filePath = array[idx].getAbsolutePath();
        int versionCode = 0;
        String packageName = null;
		String localPkg = mCtx.getPackageName();
        Map<Integer, Integer> data = mDownLoadSavePrg.getData(fileName, ""+version);
        // download of this apk is still unfinished
        if(data.size() > 0) {
			return -1;
        }

        PackageManager pm = mCtx.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(filePath,PackageManager.GET_ACTIVITIES);
        if(info!=null){
            ApplicationInfo appInfo = info.applicationInfo;
            versionCode = info.versionCode;
            packageName=appInfo.packageName;
        }

		// A package name that differs only in letter case still counts as this app.
		if ((packageName != null) && packageName.equalsIgnoreCase(localPkg)) {

			mMaxVersion = versionCode;
			return mMaxVersion;
		}

		return 0;
	}
}
