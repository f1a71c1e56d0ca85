/*
 * Manual demo that drives ExampleHostActivity end to end and prints what happened instead of
 * asserting. It serves target/apks from a local server and launches the activity with that
 * server's URL. Then it waits for the library to start DownloadService and runs that intent by
 * hand, since Robolectric only records services that are started. Last it prints the notifications
 * and the files in the cache folder.
 */
package com.velbetix.update.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velbetix.update.DownloadService;
import com.velbetix.update.StorageUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

/**
 * The example, kept out of the test run: mvn -B -q test -Dtest=ExampleRun
 * Plays the host's part only: launches ExampleHostActivity against the stub server, which serves
 * target/apks, and runs DownloadService with the intent the library started.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Serves target/apks as it is, so the newest P-N.apk there decides what the check finds.
        HttpServer server = UpdateServer.start(0, new File("target/apks"));
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("stub update server: " + url);
        Robolectric.buildActivity(ExampleHostActivity.class,
                new Intent(app, ExampleHostActivity.class).putExtra("server", url)).setup();

        // Polls every 100 ms for up to 20 seconds for the service intent. If none came, intent
        // below is null and printing its extras throws.
        for (int i = 0; i < 200 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(100);
        }
        Intent intent = shadowOf(app).getNextStartedService();
        System.out.println("started: " + intent + " " + intent.getExtras());
        // Runs the download on this thread; the notifications it posts are read right after.
        Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT));
        }
        for (File f : StorageUtils.getCacheDirectory(app).listFiles()) {
            System.out.println("downloaded: " + f + " (" + f.length() + " bytes)");
        }
        server.stop(0);
    }
}
