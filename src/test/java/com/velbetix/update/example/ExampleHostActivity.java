/*
 * Shows the host's side: read the server URL from the launch intent, register this activity, run a
 * check with itself as feedback, and start the download when the report says an update is waiting.
 * onDestroy unregisters the activity so it is no longer among the registered ones.
 */
package com.velbetix.update.example;

import android.app.Activity;
import android.os.Bundle;

import com.velbetix.update.AutoUpdFeedBackInterface;
import com.velbetix.update.AutoUpdateConfig;
import com.velbetix.update.UpdateChecker;

/** What a host app does: point the library at its server, check, and download what the check found. */
public class ExampleHostActivity extends Activity implements AutoUpdFeedBackInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AutoUpdateConfig.configAppUpdateURL(getIntent().getStringExtra("server"));
        UpdateChecker.addActivity(this);
        UpdateChecker.checkForNotification(this, this);
    }

    @Override
    protected void onDestroy() {
        UpdateChecker.removeActivity(this);
        super.onDestroy();
    }

    public void forceUpd() {
    }

    public void finishUpd(int result, int oldVersion, int newVersion) {
        System.out.println("finishUpd(" + result + ", " + oldVersion + ", " + newVersion + ")");
        // 2 is a newer version on the server and 3 an unfinished download. 1 (a finished download)
        // and 0 are left alone.
        if (result == 2 || result == 3) {
            UpdateChecker.startDownload();
        }
    }
}
