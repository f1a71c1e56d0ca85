/*
 * Tests the parts that need no update server: the version of the cached apk, the app store URL
 * read through a content provider, and the dialog with its close rules. Each test builds its own
 * state in Robolectric's application. The cached-apk test writes 2.apk into the external cache
 * folder and uses DownLoadSavePrg rows to mark the file unfinished.
 */
package com.velbetix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppStoreProvider;

/** What needs no update server: the cached apk, the force-update dialog, the app store's URL. */
@RunWith(RobolectricTestRunner.class)
public class LocalFeaturesTest {

    @Test
    public void cachedApkIsUnfinishedThenItsVersion() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File apk = new File(StorageUtils.getCacheDirectory(ctx), "2.apk");
        Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
        // Three bytes are no readable apk, so getMaxApkVersion gives 0.
        assertEquals(0, UpdateApkCheck.getInstance().getMaxApkVersion(ctx, 2));

        Files.copy(new File("target/apks/com.velbetix.update-2.apk").toPath(), apk.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        DownLoadSavePrg prg = new DownLoadSavePrg(ctx);
        // A valid apk that still has a progress row counts as unfinished and gives -1. Once the
        // row is deleted, the file's versionCode, 2, comes back.
        prg.save("2.apk", "2", Collections.singletonMap(1, 100));
        assertEquals(-1, UpdateApkCheck.getInstance().getMaxApkVersion(ctx, 2));
        prg.delete("2.apk", "2");
        assertEquals(2, UpdateApkCheck.getInstance().getMaxApkVersion(ctx, 2));
    }

    @Test
    public void appStoreUrlFromItsProviderElseNull() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With no provider registered the lookup gives null, and a registered provider that holds
        // no URL still gives null.
        assertNull(ReadboyUrl.get(ctx));
        Robolectric.setupContentProvider(AppStoreProvider.class, "com.readboy.appstore");
        assertNull(ReadboyUrl.get(ctx));

        ContentValues values = new ContentValues();
        values.put("app_url", "http://store.test/app/42");
        // Once a URL is inserted, the lookup returns exactly that URL.
        ctx.getContentResolver().insert(Uri.parse("content://com.readboy.appstore/appstoreurl"), values);
        assertEquals("http://store.test/app/42", ReadboyUrl.get(ctx));
    }

    @Test
    public void okButtonClosesDialogAndRegisteredActivities() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateChecker.addActivity(host);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class).setup().get();
        // The dialog's root layout holds the message TextView first and a container with the OK
        // button second.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("发现新版本，请点击通知栏中图标下载更新", ((TextView) layout.getChildAt(0)).getText().toString());
        Button ok = (Button) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
        assertEquals("确定", ok.getText().toString());

        // The click finishes the dialog and every activity registered with addActivity.
        // removeActivity then drops the registration so it does not outlive the test.
        ok.performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(host.isFinishing());
        UpdateChecker.removeActivity(host);
    }

    @Test
    public void homeKeyClosesDialogOtherReasonsDoNot() {
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class).setup().get();
        // Only the reason homekey closes the dialog; recentapps leaves it open. idle() delivers
        // each broadcast before the check.
        Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps");
        dialog.sendBroadcast(close);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isFinishing());

        dialog.sendBroadcast(close.putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
    }
}
