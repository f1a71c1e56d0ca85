/*
 * Runs the update check and DownloadService end to end under Robolectric, against a local HTTP
 * server that serves one apk with versionCode 2, while checks report the installed version as 1.
 * setUp copies the built apk into a temp folder, starts the server on a free port, points the
 * library at it and sets the check interval to zero. Each test then reads the report from the
 * host's queue, the posted notification and the cached 2.apk file. That file, together with the
 * DownLoadSavePrg rows, stands for a partial or a finished download.
 */
package com.velbetix.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

/** Check and download against the stub update server, which serves the versionCode-2 apk. */
@RunWith(RobolectricTestRunner.class)
public class CheckAndDownloadTest {

    /**
     * Activity that is also the feedback target. Reports go into a blocking queue, so a test can
     * wait up to a timeout for the check to answer.
     */
    public static class Host extends Activity implements AutoUpdFeedBackInterface {
        final BlockingQueue<int[]> results = new LinkedBlockingQueue<int[]>();

        public void forceUpd() {
        }

        /**
         * Keeps one report as {result, oldVersion, newVersion}.
         */
        public void finishUpd(int result, int oldVersion, int newVersion) {
            results.add(new int[] { result, oldVersion, newVersion });
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private byte[] served;
    private File folder;
    private HttpServer server;
    private String serverUrl;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Needs the apk that the build put in target/apks; without it every test fails in setUp.
        served = Files.readAllBytes(new File("target/apks/com.velbetix.update-2.apk").toPath());
        folder = Files.createTempDirectory("apks").toFile();
        // The name follows the server's P-N.apk rule, so a query for this package answers version
        // 2.
        Files.write(new File(folder, "com.velbetix.update-2.apk").toPath(), served);
        // Port 0 lets the system pick a free port; the next line reads the real one back.
        server = UpdateServer.start(0, folder);
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
        AutoUpdateConfig.configAppUpdateURL(serverUrl);
        // An interval of 0 lets every check run. secondCheckInsideDistanceDoesNothing raises it to
        // show that a repeat check is then skipped.
        UpdateChecker.setCheckTimeDistance(0);
        UpdateChecker.setPopInstallActivity(false);
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops without delay; each test starts a new server on a new port.
        server.stop(0);
    }

    /**
     * Starts a check and waits up to 20 seconds for its report, failing if none arrives.
     */
    private int[] check() throws Exception {
        UpdateChecker.checkForNotification(host);
        int[] result = host.results.poll(20, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    private String title() {
        return notification() == null ? null : notification().extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * The apk named after its version, in the cache folder that both the check and the service
     * use.
     */
    private File cached() {
        return new File(StorageUtils.getCacheDirectory(app), "2.apk");
    }

    /**
     * Carries the same extras as the tap on a new-version notification (see the first test), so
     * the service can run without a check first.
     */
    private Intent downloadIntent() {
        Intent intent = new Intent(app, DownloadService.class);
        intent.putExtra("apkurl", serverUrl + "/apk/com.velbetix.update/2");
        return intent.putExtra("apkversion", "2");
    }

    /**
     * Runs the service's intent handling on this thread, then drains the main looper so posted
     * messages and notifications are delivered before the asserts.
     */
    private void runService(Intent intent) {
        Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsNotifiedAndItsTapStartsDownload() throws Exception {
        // Result 2 means a newer version was found: old 1, new 2.
        assertArrayEquals(new int[] { 2, 1, 2 }, check());
        assertEquals(UpdateChecker.FIND_NEW_VERSION, title());
        // The notification's tap starts DownloadService with the server's URL for the version 2
        // apk.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(DownloadService.class.getName(), tap.getComponent().getClassName());
        assertEquals(serverUrl + "/apk/com.velbetix.update/2", tap.getStringExtra("apkurl"));
    }

    @Test
    public void unfinishedOrFinishedDownloadIsNotifiedFinishedOneInstalls() throws Exception {
        // A 100-byte head of the apk plus a saved progress row makes an unfinished download, which
        // the check reports as 3.
        Files.write(cached().toPath(), Arrays.copyOf(served, 100));
        new DownLoadSavePrg(app).save("2.apk", "2", Collections.singletonMap(1, 100));
        assertArrayEquals(new int[] { 3, 1, 2 }, check());
        assertEquals(UpdateChecker.DOWNLOAD_CONTINUE, title());

        // With the rows gone and the whole apk in place, the download counts as finished: result
        // 1, and the notification opens the cached file.
        new DownLoadSavePrg(app).delete("2.apk", "2");
        Files.write(cached().toPath(), served);
        assertArrayEquals(new int[] { 1, 1, 2 }, check());
        assertEquals(UpdateChecker.DOWNLOAD_SUCCESS, notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(cached().getPath(), shadowOf(notification().contentIntent).getSavedIntent().getData().getPath());

        // With a finished download on hand, startDownload opens the installer on that file.
        UpdateChecker.startDownload();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(new File(install.getData().getPath()).isFile());
    }

    @Test
    public void feedBackThatIsNotTheActivityGetsResult() throws Exception {
        final BlockingQueue<int[]> results = new LinkedBlockingQueue<int[]>();
        // The feedback target can be an object other than the activity passed in, and it still
        // gets the report.
        UpdateChecker.checkForNotification(Robolectric.buildActivity(Activity.class).setup().get(),
                new AutoUpdFeedBackInterface() {
                    public void forceUpd() {
                    }

                    public void finishUpd(int result, int oldVersion, int newVersion) {
                        results.add(new int[] { result, oldVersion, newVersion });
                    }
                });
        assertArrayEquals(new int[] { 2, 1, 2 }, results.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void notNewerOrUnreachableDoesNothing() throws Exception {
        // After the rename the server's newest version is 1, equal to the installed one, so the
        // report is 0 with old and new both 1.
        new File(folder, "com.velbetix.update-2.apk").renameTo(new File(folder, "com.velbetix.update-1.apk"));
        UpdateChecker.checkForNotification(host, 0, serverUrl + "/QueryApkInfo.do", serverUrl, host);
        assertArrayEquals(new int[] { 0, 1, 1 }, host.results.poll(20, TimeUnit.SECONDS));
        // With the server gone the check still reports, as all zeros, and posts no notification.
        server.stop(0);
        assertArrayEquals(new int[] { 0, 0, 0 }, check());
        assertNull(notification());
    }

    @Test
    public void secondCheckInsideDistanceDoesNothing() throws Exception {
        check();
        // A distance of 1 puts the second check inside the interval since the first, so no report
        // comes within a second.
        UpdateChecker.setCheckTimeDistance(1);
        UpdateChecker.checkForNotification(host);
        assertNull(host.results.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void startDownloadRunsServiceThatSavesApk() throws Exception {
        // startDownload acts on what this check found, so the service intent it starts carries
        // version "2".
        check();
        UpdateChecker.startDownload();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("apkversion"));
        final List<Integer> messages = new ArrayList<Integer>();
        // Handler on the main looper that collects each message's arg1, so the progress and finish
        // codes can be checked once the looper is drained.
        intent.putExtra("msg", new Messenger(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.arg1))));
        // The real MD5 of the served bytes, so the file passes the service's check.
        intent.putExtra("apk_md5", org.apache.commons.codec.digest.DigestUtils.md5Hex(served));
        runService(intent);

        assertArrayEquals(served, Files.readAllBytes(cached().toPath()));
        // A completed download leaves no progress rows behind.
        assertTrue(new DownLoadSavePrg(app).getData("2.apk", "2").isEmpty());
        // progress (5) as the bytes arrive, however the socket splits them, then the install message (10)
        assertTrue(messages.contains(5));
        assertEquals(Integer.valueOf(10), messages.get(messages.size() - 1));
        assertEquals("下载完成，点击安装", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void interruptedDownloadResumesFromSavedSize() throws Exception {
        // Thread 1 is recorded as having fetched half the file. The stub server sends only the
        // tail, as 206, when asked with a Range header.
        int half = served.length / 2;
        // Zeros rather than the apk's bytes, so any refetch of the head would show up in the file.
        Files.write(cached().toPath(), new byte[half]);
        new DownLoadSavePrg(app).save("2.apk", "2", Collections.singletonMap(1, half));
        runService(downloadIntent());

        byte[] file = Files.readAllBytes(cached().toPath());
        // the head kept from the first try shows that only the rest was asked for
        assertArrayEquals(new byte[half], Arrays.copyOf(file, half));
        assertArrayEquals(Arrays.copyOfRange(served, half, served.length), Arrays.copyOfRange(file, half, file.length));
    }

    @Test
    public void badMd5PopInstallAndSocketErrors() throws Exception {
        // An MD5 that cannot match the apk makes the service report a file error.
        runService(downloadIntent().putExtra("apk_md5", "0123"));
        assertEquals(UpdateChecker.DOWNLOAD_FILE_ERROR, title());
        // tapping the error downloads again, with the same MD5 to check
        assertEquals("0123", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("apk_md5"));

        // With popinstall set, a good download opens the installer on the cached apk at once.
        runService(downloadIntent().putExtra("popinstall", true));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(cached().getPath(), install.getData().getPath());

        // Binding a socket and then closing it leaves a local port with nothing listening, so the
        // download cannot connect; downloadIntent picks up the changed serverUrl.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        serverUrl = "http://127.0.0.1:" + closed.getLocalPort();
        runService(downloadIntent());
        assertEquals(UpdateChecker.DOWNLOAD_ERROR, title());
        // Tapping the error notification starts the service again.
        assertTrue(shadowOf(notification().contentIntent).isServiceIntent());
    }
}
