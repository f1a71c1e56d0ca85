/*
 * Downloads an APK on an IntentService worker thread, resuming from a byte offset that
 * DownLoadSavePrg persists per file name and version. It checks connectivity, sizes and
 * preallocates the cache file with one request, then issues a second GET with a RANGE header
 * starting at the saved offset and writes into the file from that offset, saving progress and
 * posting a notification whenever the whole percentage changes. When the stream ends it drops the
 * saved progress, checks the MD5 if one was supplied, then either starts the installer directly or
 * posts a notification that opens it. Progress and completion also go to an optional caller
 * Messenger, and failures end in a notification that restarts this service.
 */
package com.velbetix.update;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;

public class DownloadService extends IntentService
{
    private static final String TAG = "DownloadService";

    // download file buffer size
    private static final int BUFFER_SIZE = 10 * 1024; // 10k

    // sucess
    private static final int SUC_PRGVALUE = 5;

    private static final int SUC_INSTALLAPP = 10;

    // msg
    private static final String APK_MESSAGER = "msg";

    private NotificationManager mNotifyManager;

    private Notification.Builder mBuilder;

    private String mUrlStr;

    private String mApkName;

    private String mVersion;

    private boolean mPopInstallActivity;

    /**
     * Holds the saved byte offset under key 1, the only key this class uses.
     */
    private Map<Integer, Integer> mDownloadMap;

    private DownLoadSavePrg mDownLoadSavePrg;

    private String mMD5Server;

    private String mCmpEnable;

    /**
     * Total length reported by the server in getFileSize, used as the denominator for every
     * percentage.
     */
    private int mFileSize;

    public DownloadService()
    {
        super("DownloadService");
        Log.d(TAG, "DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // All state is rebuilt for each intent; IntentService handles intents one at a time on a
        // single worker thread, so two downloads never share these fields at once.
        mDownloadMap = new ConcurrentHashMap<Integer, Integer>();
        mDownLoadSavePrg = new DownLoadSavePrg(getApplicationContext());

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mBuilder = new Notification.Builder(this);
        String label = getString(getApplicationInfo().labelRes);
        int icon = getApplicationInfo().icon;
        mBuilder.setContentTitle(label).setSmallIcon(icon);

        mUrlStr = intent.getStringExtra(AutoUpdateConfig.APK_DOWNLOAD_URL);
        mVersion = intent.getStringExtra(AutoUpdateConfig.APK_VERSION_CODE);

        // check md5 sum
        mMD5Server = intent.getStringExtra(AutoUpdateConfig.APK_MD5);

        // install dialog
        mPopInstallActivity = intent.getBooleanExtra(AutoUpdateConfig.APK_POP_INSTALLPROPERTY, false);

        InputStream in = null;

        Log.d(TAG, "onHandleIntent:" + mUrlStr);

        // network is valid
        if (!isNetworkAvailable(getApplicationContext()))
        {
            Log.d(TAG, "network is unvalid!");
            return;
        }

        // out
        RandomAccessFile out = null;

        HttpURLConnection urlConnection = null;

        // get download file name
        mApkName = mUrlStr.substring(mUrlStr.lastIndexOf("/") + 1, mUrlStr.length()) + ".apk";

        try
        {
            URL url = new URL(mUrlStr);

            File dir = StorageUtils.getCacheDirectory(this);
            File apkFile = new File(dir, mApkName);

            // get download writelen
            Map<Integer, Integer> data = mDownLoadSavePrg.getData(mApkName, mVersion);

            // A saved offset is trusted only while the file is still in the cache directory; a
            // record whose file was deleted is reset to 0 and updated, and when no record exists a
            // new one starting at 0 is saved.
            if (data.size() > 0)
            {
                // file exist,resume from saved progress
                if (apkFile.exists())
                {
                    mDownloadMap.clear();
                    mDownloadMap.put(1, data.get(1));
                }
                // file not exist,download from start
                else
                {
                    mDownloadMap.clear();
                    mDownloadMap.put(1, 0);
                    // save the download progress
                    mDownLoadSavePrg.update(mApkName, mVersion, mDownloadMap);
                }
            }
            else
            {
                mDownloadMap.clear();
                mDownloadMap.put(1, 0);
                // save the download progress
                mDownLoadSavePrg.save(mApkName, mVersion, mDownloadMap);
            }

            // get file size
            mFileSize = getFileSize(url, apkFile);

            int downloadLen = mDownloadMap.get(1);

            int startPos = downloadLen;
            int endPos = mFileSize;

            // Long arithmetic keeps downloadLen * 100 from overflowing an int; e.g. 3,000,000
            // saved bytes of a 12,000,000-byte file gives 300,000,000 / 12,000,000 = 25%.
            int progress = (int) (downloadLen * 100L / mFileSize);

            updateProgress(progress);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            // One-minute connect and read timeouts for the transfer, longer than the ten seconds
            // used when only sizing.
            urlConnection.setConnectTimeout(1000 * 60);
            urlConnection.setReadTimeout(1000 * 60);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            // Asks for an uncompressed body so the bytes read match the file offsets and the
            // content length used for percentages.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            // Requests from the saved offset to the file size; e.g. offset 4096 of a 10000-byte
            // file sends "bytes=4096-10000".
            urlConnection.setRequestProperty("RANGE", "bytes=" + startPos + "-" + endPos);
            urlConnection.connect();

            long bytetotal = mFileSize;
            // bytesum is both the running count behind each percentage and the file position the
            // next chunk is written at.
            long bytesum = downloadLen;
            // the server ignored RANGE and sends the whole file
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                bytesum = 0;
            }

            int byteread = 0;
            in = urlConnection.getInputStream();
            out = new RandomAccessFile(apkFile, "rw");

            byte[] buffer = new byte[BUFFER_SIZE];

            int oldPrg = 0;
            Bundle bundle = intent.getExtras();
            Messenger messenger = null;
            if (bundle != null)
            {
                // The Messenger is optional; without it progress appears only in the notification.
                messenger = (Messenger) bundle.get(APK_MESSAGER);
            }
            // write file
            out.seek(bytesum);

            while ((byteread = in.read(buffer)) != -1)
            {
                bytesum += byteread;

                out.write(buffer, 0, byteread);
                progress = (int) (bytesum * 100L / bytetotal);

                // if percentage has changed,report auto update service
                if (progress != oldPrg)
                {
                    if (messenger != null)
                    {
                        Message msg = Message.obtain();
                        msg.what = AutoUpdateConfig.MSG_AUTOUPDATE;
                        msg.arg1 = SUC_PRGVALUE;
                        msg.arg2 = progress;
                        messenger.send(msg);
                    }

                    // update notification
                    updateProgress(progress);

                    // save progress
                    mDownloadMap.put(1, (int) bytesum);
                    mDownLoadSavePrg.update(mApkName, mVersion, mDownloadMap);

                    Log.d(TAG, "downloadservice:" + progress);
                }
                oldPrg = progress;
            }

            // delete saved progress
            mDownLoadSavePrg.delete(mApkName, mVersion);

            boolean md5Status = true;
            // Without an MD5 extra the file is accepted as is; with one, the hex digest is
            // compared ignoring case, and a mismatch shows the error notification and skips both
            // the install step and the completion message.
            if (mMD5Server != null)
            {
                // compare md5 sum
                FileInputStream apkIn = new FileInputStream(apkFile);
                String calMD5 = DigestUtils.md5Hex(apkIn);
                apkIn.close();
                if (calMD5.equalsIgnoreCase(mMD5Server) == false)
                {
                    // show notification and wait user clicking
                    showNotification("下载文件", "下载文件出错");
                    md5Status = false;
                }
            }
            if (md5Status == true)
            {
                // pop install
                if (mPopInstallActivity)
                {
                    // cancel notification
                    mNotifyManager.cancel(0);
                    Intent installIntent = new Intent();
                    installIntent.setAction(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    // NEW_TASK is required because startActivity is called from a Service rather
                    // than an Activity.
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installIntent);
                }
                // notification install
                else
                {
                    mBuilder.setContentText("下载完成，点击安装").setProgress(0, 0, false);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    // Sets the cached file to mode 644 so it is readable by other users, such as
                    // the package installer; the process is started without waiting for it to
                    // finish.
                    String[] command = { "chmod", "644", apkFile.toString() };
                    ProcessBuilder processBuilder = new ProcessBuilder(command);
                    processBuilder.start();
                    installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    PendingIntent pIntent = PendingIntent.getActivity(this, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(pIntent);
                    // Reusing mBuilder under id 0 makes the finished notification replace the
                    // progress one.
                    Notification noti = mBuilder.getNotification();
                    mNotifyManager.notify(0, noti);

                }
                // only one time
                if (messenger != null)
                {
                    Message msg = Message.obtain();
                    msg.what = AutoUpdateConfig.MSG_AUTOUPDATE;
                    msg.arg1 = SUC_INSTALLAPP;
                    messenger.send(msg);
                }
            }

        }
        catch (Exception e)
        {

            // The exception type only picks the message text; every branch ends in
            // showNotification, whose tap retries. SocketTimeoutException extends
            // InterruptedIOException, not SocketException, so the second branch is reachable.
            if (e instanceof SocketException)
            {
                showNotification("网络连接失败!", "下载失败，请连接网络后重试!");

            }
            else if (e instanceof SocketTimeoutException)
            {
                showNotification("网络连接不稳定!", "网络连接超时，请重试!");
            }
            else
            {
                Log.e(TAG, "download apk file error" + e);
                showNotification("下载文件", "下载文件出错");
            }
        }
        finally
        {
            // Streams and connection are released whether the download finished or threw.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Opens a separate GET only to read Content-Length, never reading the body, then sets the
     * local file to exactly that length, truncating or extending any partial file. The file is
     * always closed and the connection disconnected, even if setLength throws.
     */
    private int getFileSize(URL url, File apkFile) throws IOException
    {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoOutput(false);
        urlConnection.setConnectTimeout(10 * 1000);
        urlConnection.setReadTimeout(10 * 1000);
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        urlConnection.setRequestProperty("Charset", "UTF-8");
        urlConnection.setRequestProperty("Accept-Encoding", "identity");
        urlConnection.connect();

        int size = urlConnection.getContentLength();

        // seek to file size
        RandomAccessFile out = new RandomAccessFile(apkFile, "rw");
        try
        {
            out.setLength(size);
        }
        finally
        {
            out.close();
            urlConnection.disconnect();
        }

        return size;
    }

    /**
     * Republishes the id 0 notification with a 0-100 bar; its content intent wraps an empty
     * Intent, and CANCEL_CURRENT replaces the previous PendingIntent each time.
     */
    private void updateProgress(int progress)
    {
        String percentageDisplay = String.format("正在下载:%1$d%%", progress);
        mBuilder.setContentText(percentageDisplay).setProgress(100, progress, false);

        PendingIntent pendingintent_apkdr = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pendingintent_apkdr);
        mNotifyManager.notify(0, mBuilder.getNotification());
    }

    /**
     * download error,notify user
     * 
     * @param title
     */
    public void showNotification(String title, String content)
    {
        // restart when click notification
        Intent myIntent = new Intent(this.getApplicationContext(), DownloadService.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The retry intent restarts this service with URL, version and MD5 only; the pop-install
        // flag and Messenger are not copied, so a retried download installs through the
        // notification and reports to no caller.
        myIntent.putExtra(AutoUpdateConfig.APK_DOWNLOAD_URL, mUrlStr);
        if (mVersion != null)
        {
            myIntent.putExtra(AutoUpdateConfig.APK_VERSION_CODE, mVersion);
        }
        if (mMD5Server != null)
        {
            myIntent.putExtra(AutoUpdateConfig.APK_MD5, mMD5Server);
        }
        PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(),
                0,
                myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        int resId = this.getApplicationContext().getApplicationInfo().icon;
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Notification noti = builder.setTicker(title).setContentTitle(title).setContentText(content).setSmallIcon(resId).setContentIntent(pendingIntent).getNotification();
        // AUTO_CANCEL removes the notification on tap, and id 0 replaces whatever progress
        // notification was showing.
        noti.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, noti);

    }

    /**
     * True only when a ConnectivityManager exists and its active network is connected; a missing
     * service or no active network yields false.
     */
    public boolean isNetworkAvailable(Context context)
    {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {

        }
        else
        {
            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            if (netinfo != null)
            {
                result = netinfo.isConnected();
            }
        }
        return result;
    }
}
