/*
 * Checks a server for a newer build of the running app package on a background thread, then turns
 * the reply into a system notification that either starts a download service or opens the package
 * installer. A public checkForNotification call first resolves the device model and server host.
 * Then checkUpdateEnable gates the check by the stored time interval, records the Activity and
 * result receiver in static fields, and starts a thread that posts the package name and installed
 * version code. The JSON reply is compared with the installed version and with what UpdateApkCheck
 * reports for local files, which sets mUpdChkStatus and mApkUrl; startDownload later reads that
 * shared state. All state lives in static fields or on the single mUpdateChecker instance, so each
 * new check overwrites the previous one.
 */
package com.velbetix.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** app提醒下载检查,通过后台检查是否有apk更新
 * 业务介绍
(1)检查apk更新,弹窗提醒下载(需要check时间间隔,可配置)
(2)package只能有一个,version能够区分
 *
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";

    /**
     * Holds the Activity from the last check that passed the interval gate; every notification,
     * intent and package lookup goes through it, and it stays referenced until a later check
     * replaces it.
     */
    private static Context mContext;
    /**
     * Receiver of finishUpd results for the current check; when none is passed and the Activity
     * implements the interface, the Activity itself is used.
     */
    private static AutoUpdFeedBackInterface mFeedBack;
    /**
     * Sent as the native query parameter by sendPost; being static, overloads without verType keep
     * the last value set, starting from 0.
     */
    private static int mVerType = 0;
    private Thread mThread;
    /**
     * checkUpdateEnable resets this to false and mMaxVersion to 0 on every check, so the parsers
     * compare against the installed versionCode in the paths shown.
     */
    private boolean mApkType; //false=当前包版本,true=全局包版本
    private int mMaxVersion;//全局包版本(只有在mApkType为true时,才赋值有必要)

    //通用
    private static UpdateChecker mUpdateChecker = new UpdateChecker();

    /**
     * Activities registered through addActivity stay referenced here until removeActivity drops
     * them; destoryActivity finishes them but does not clear the list.
     */
    private static List<Activity> mList = new LinkedList<Activity>();

    //当前类型
    private int mUpdChkStatus; //= 1没有发现新版本;=2提醒下载新版本;=3提醒下载上次未下载完成
    /**
     * Interval handed to TimesSharedPreferences; it only affects the gate if setCheckTimeDistance
     * runs before checkForNotification, and it starts at 0.
     */
    private static int mDistance = 0;

    protected static final String NO_NEW_VERSION = "没有发现新版本";
    protected static final String FIND_NEW_VERSION = "发现新版本,建议您及时更新!";
    protected static final String NO_APP_NAME = "未知文件";
    protected static final String DOWNLOAD_CONTINUE = "发现未完成下载，是否继续下载!";
    protected static final String DOWNLOAD_SUCCESS = "下载完成，点击安装";
    /**
     * %1$d takes the integer and %% prints a literal percent sign, so formatting with 42 gives
     * 正在下载:42%.
     */
    protected static final String DOWNLOAD_PROGRESS = "正在下载:%1$d%%";
    protected static final String DOWNLOAD_ERROR = "网络连接失败!";
    protected static final String DOWNLOAD_ERROR_CONTENT = "下载失败，请连接网络后重试!";
    protected static final String DOWNLOAD_SOCKET_TIMEOUT = "网络连接不稳定!";
    protected static final String DOWNLOAD_SOCKET_TIMEOUT_CONTENT = "网络连接超时，请重试!";
    protected static final String DOWNLOAD_FILE_ERROR = "下载文件";
    protected static final String DOWNLOAD_FILE_ERRORCONTENT = "下载文件出错";

    /**
     * Forwarded as the popinstall extra on every DownloadService intent built here.
     */
    private static boolean mPopInstallActivity = false;
    /**
     * Download URL from the last parse, built as the server base URL plus the reply's apkurl;
     * cleared when local files are newer than the remote build and after every startDownload call.
     */
    private static String mApkUrl;
    private static String mApkVersion;
    /**
     * Set only by parseJson from the optional apk_md5 key; while it is null, the apk_md5 extra is
     * left off the intents.
     */
    private static String mMd5;

    private static boolean mServerParamMode = false;
    /**
     * Passed to AutoUpdateConfig.checkHost; it is filled lazily by checkMachineType unless
     * setMachineType ran first.
     */
    private static String mMachineType = null;

    /**
     * Versions compared in the last parse and reported through finishUpd; if a parse fails before
     * reassigning them, they keep the values from an earlier check.
     */
    private int mLocalVer;
    private int mRemotVer;

    /**
     * Private, so mUpdateChecker is the only instance and all checks share its fields.
     */
    private UpdateChecker() {
    }

    /**
     * Every overload resolves the model and host first and then runs the same gated check;
     * overloads without verType leave mVerType unchanged.
     */
    public static void checkForNotification(Activity activity) {
        checkMachineType();
        AutoUpdateConfig.checkHost(mMachineType,mServerParamMode);
        mUpdateChecker.checkUpdateEnable(activity, null);
    }

    public static void checkForNotification(Activity activity, AutoUpdFeedBackInterface feedBack) {
        checkMachineType();
        AutoUpdateConfig.checkHost(mMachineType,mServerParamMode);
        mUpdateChecker.checkUpdateEnable(activity, feedBack);
    }

    public static void checkForNotification(Activity activity, int verType) {
        checkMachineType();
        AutoUpdateConfig.checkHost(mMachineType,mServerParamMode);
        mVerType = verType;
        mUpdateChecker.checkUpdateEnable(activity, null);
    }

    public static void checkForNotification(Activity activity, int verType, AutoUpdFeedBackInterface feedBack) {
        checkMachineType();
        AutoUpdateConfig.checkHost(mMachineType,mServerParamMode);
        mVerType = verType;
        mUpdateChecker.checkUpdateEnable(activity, feedBack);
    }

    /**
     * @param verType   版本类型
     * @param verAddr   版本检测地址
     * @param dlAddr    APK下载路径
     * @param feedBack  升级检测结果AutoUpdFeedBackInterface反馈的接口
     */
    public static void checkForNotification(Activity activity, int verType, String verAddr,
        String dlAddr, AutoUpdFeedBackInterface feedBack) {
        checkMachineType();
        AutoUpdateConfig.checkHost(mMachineType,mServerParamMode);
        // Applies the caller's version-check and APK download addresses before the check starts.
        AutoUpdateConfig.configAppUpdateURL(verAddr, dlAddr);
        mVerType = verType;
        mUpdateChecker.checkUpdateEnable(activity, feedBack);
    }

    public static void setPopInstallActivity(boolean popMode) {
        mPopInstallActivity = popMode;
    }

    public static void setCheckTimeDistance(int distance) {
        mDistance = distance;
    }

    private static void checkMachineType() {
        // Resolved once only, so a value given earlier to setMachineType is kept.
        if (mMachineType == null) {
            mMachineType = getMachineModule();
            Log.i("checkMachineType", "mMachineType=" + mMachineType);
        }
    }

    //设置机型
    public static void setMachineType(String machineType) {
        // Passing null falls back to the device model instead of leaving the field unset.
        if (machineType != null) {
            mMachineType = machineType;
        } else {
            //没有设置则使用[getMachineModule()]
            mMachineType = getMachineModule();
        }
        Log.i("setMachineType", "mMachineType=" + mMachineType + ", machineType=" + machineType);
    }

    private void checkUpdateEnable(Activity activity, AutoUpdFeedBackInterface feedBack) {//上次checkTime是否过期
        //未到检查间隔,return
        TimesSharedPreferences tsp = TimesSharedPreferences.getInstance(activity, mDistance);
        tsp.setCheckDistance(mDistance);
        // When the last check is still within the interval, this returns before mFeedBack is set,
        // so the caller gets no finishUpd callback for a skipped check.
        if (tsp.needCheck(activity) == false) {
            Log.w(TAG,"[checkUpdateEnable] needCheck is false");
            return;
        }

        mContext = activity;
        // Example: with a null feedBack and an Activity that implements AutoUpdFeedBackInterface,
        // results go to that Activity; with neither, no one is told.
        mFeedBack = (feedBack == null && activity instanceof AutoUpdFeedBackInterface) ? (AutoUpdFeedBackInterface) activity : feedBack;
        // Status starts at 0 so that a failed parse, or a remote build that is not newer, reports
        // 0 and makes startDownload do nothing.
        mUpdateChecker.mUpdChkStatus = 0;//默认先啥也不触发

        //狭义包版本
        mUpdateChecker.mApkType = false;
        mUpdateChecker.mMaxVersion = 0;

        // Returns at once; the result arrives later on the background thread.
        mUpdateChecker.checkForUpdates();
    }

    //新服务器获取机制,check更新
    private void checkForUpdates() {
        // A fresh thread per check runs the network request; being fresh, it has no Looper yet
        // when the parser calls Looper.prepare.
        mThread = new Thread() {
            @Override
            public void run() {
                // With no connection, or when the request yields null, the receiver gets
                // finishUpd(0, 0, 0): status 0 and both versions 0.
                if (isNetworkAvailable(mContext)) {
                    String json = sendPost2RbyAppMall();
                    if (json != null) {
                        try {
                            // Anything the parser throws past its own handlers is only logged
                            // here.
                            parseJson4RbyAppMall(json);
                        } catch (Exception e) {
                            Log.e(TAG, "parseJson fail");
                        }
                    } else {
                        if (mFeedBack != null) {
                            mFeedBack.finishUpd(0, 0, 0);
                        }
                        Log.e(TAG, "can't get app update json");
                    }
                } else {//network not available
                    if (mFeedBack != null) {
                        mFeedBack.finishUpd(0, 0, 0);
                    }
                }
            }
        };
        mThread.start();
    }

    /**
     * Sends the package name and installed version code as a form-style POST body and returns the
     * whole response as one string, or null on any failure.
     */
    protected String sendPost2RbyAppMall() {

        HttpURLConnection uRLConnection = null;
        InputStream is = null;
        BufferedReader buffer = null;
        String result = null;
        String mimeBoundary = "*****updapk*****";

        try {
            String urlName = AutoUpdateConfig.APP_UPDATE_VERSION_URL;
            URL url = new URL(urlName);
            uRLConnection = (HttpURLConnection) url.openConnection();
            // setDoOutput(true) lets the code write the request body; setDoInput(true) lets it
            // read the reply.
            uRLConnection.setDoOutput(true);
            uRLConnection.setDoInput(true);
            uRLConnection.setRequestMethod("POST");
            uRLConnection.setUseCaches(false);
            // 10-second connect and read timeouts; a timeout throws into the catch below, so
            // result stays null.
            uRLConnection.setConnectTimeout(10000);
            uRLConnection.setReadTimeout(10000);
            uRLConnection.setRequestProperty("accept", "*/*");
            uRLConnection.setRequestProperty("Connection", "Keep-Alive");
            uRLConnection.setRequestProperty("Charset", "UTF-8");

            uRLConnection.connect();

            int versionCode = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode;
            // Example body: package=com.example.app&version=10.
            String param = "package=" + mContext.getPackageName() + "&version=" + versionCode;
            PrintWriter writer = new PrintWriter(uRLConnection.getOutputStream());
            writer.write(param);
            writer.flush();
            // Closing the writer closes the connection's output stream, which ends the request
            // body before the response is read.
            writer.close();

            is = uRLConnection.getInputStream();
            buffer = new BufferedReader(new InputStreamReader(is));
            StringBuilder strBuilder = new StringBuilder();

            String line;
            // readLine drops the line breaks, so a multi-line reply is joined into one string;
            // JSON still parses because line breaks between tokens are only whitespace.
            while ((line = buffer.readLine()) != null) {
                strBuilder.append(line);
            }

            result = strBuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, "http post error", e);
        } finally {
            // Each resource is closed in its own try, so a failed close does not stop the stream
            // close or the disconnect that follow.
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (uRLConnection != null) {
                uRLConnection.disconnect();
            }
        }

        return result;
    }

    private void parseJson4RbyAppMall(String json) throws Exception {
        mThread.interrupt();
        // Gives this worker thread its own Looper; Looper.prepare throws if called twice on one
        // thread, and a new thread per check avoids that.
        Looper.prepare();
        boolean flag = false;
        String updateMessage = null;
        String tmpApkUrl = null;
        String tmpApkCode = null;

        try {
            JSONObject jsonObj = new JSONObject(json);

            // The apkname value is replaced by the app's own label once the remote build turns out
            // newer.
            updateMessage = jsonObj.optString("apkname", "");
            // A missing apkurl or apkversion key throws JSONException, which is caught below, and
            // the status stays 0.
            tmpApkUrl = jsonObj.getString("apkurl");
            tmpApkCode = jsonObj.getString("apkversion");
            String apkUrl = AutoUpdateConfig.APP_UPDATE_SERVER_URL + tmpApkUrl;
            // A non-numeric apkversion throws NumberFormatException, a RuntimeException caught
            // below.
            int apkCode = Integer.parseInt(tmpApkCode);

            //判断版本
            int versionCode;
            if (mApkType) {
                versionCode = mMaxVersion;
            } else {
                versionCode = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionCode;
            }
            mLocalVer = versionCode;
            mRemotVer = apkCode;
            // Example: a reply apkversion of "12" against an installed versionCode of 10 enters
            // this branch; 10 or less only logs NO_NEW_VERSION and reports status 0.
            if (apkCode > versionCode) {
                Resources appRes = mContext.getResources();
                // getIdentifier returns 0 when no string named app_name exists, and getText then
                // throws Resources.NotFoundException, which the RuntimeException handler below
                // catches.
                CharSequence appNameCharSeq = appRes.getText(appRes.getIdentifier("app_name", "string", mContext.getPackageName()));
                if (appNameCharSeq == null) {
                    updateMessage = UpdateChecker.NO_APP_NAME;
                } else {
                    updateMessage = appNameCharSeq.toString();
                }

                // Stored before the branch, because startDownload and showNotificationUpdate read
                // these fields later.
                mApkUrl = apkUrl;
                mApkVersion = tmpApkCode;
                // The returned value picks the case. With a remote version of 12: -1 gives status
                // 3 (continue download), 11 gives status 2 (new version), 12 gives status 1
                // (install prompt), and 13 gives no notification, a null URL and status 0.
                int localVersion = UpdateApkCheck.getInstance().getMaxApkVersion(mContext, apkCode);

                if (localVersion == -1) {
                    //有未下载完成的apk
                    mUpdateChecker.mUpdChkStatus = 3;//NO_UNLOAD
                    showNotification(DOWNLOAD_CONTINUE, updateMessage, apkUrl);
                } else if (apkCode > localVersion) {
                    //提醒下载新版本
                    mUpdateChecker.mUpdChkStatus = 2;//FIND_APP
                    showNotification(FIND_NEW_VERSION, updateMessage, apkUrl);
                } else if (apkCode == localVersion) {
                    //没有新版本,提醒安装
                    mUpdateChecker.mUpdChkStatus = 1;//NO_FIND_APP
                    showNotificationUpdate();
                } else {//小于本地的版本,不处理
                    // Cleared so that a later startDownload finds nothing to fetch.
                    mApkUrl = null;//不处理
                }

                flag = false;
            } else {
                Log.w(TAG, TAG + ":" + NO_NEW_VERSION);
            }

        } catch (PackageManager.NameNotFoundException e) {
        } catch (JSONException | RuntimeException e) {
            Log.w(TAG, "parse json error", e);
        }

        if (flag) {
            if (mFeedBack != null) {
                mFeedBack.finishUpd(mUpdateChecker.mUpdChkStatus, mLocalVer, mRemotVer);
            } else {
                startForceUpdate();
            }
        } else {
            // Whatever the outcome, including a caught parse error, the receiver gets the status
            // and both versions, for example finishUpd(2, 10, 12).
            if (mFeedBack != null) {
                mFeedBack.finishUpd(mUpdateChecker.mUpdChkStatus, mLocalVer, mRemotVer);
            }
        }
    }

    /**
     * Requests the same update information as a GET with query parameters instead of a POST body;
     * timeouts, reading and the null result on failure match sendPost2RbyAppMall.
     */
    protected String sendPost() {

        HttpURLConnection uRLConnection = null;
        InputStream is = null;
        BufferedReader buffer = null;
        String result = null;

        try {
            String urlName;
            if (mServerParamMode == false) {
                // Example URL suffix: ?action=autoUpdateAPK&package=com.example.app&native=0.
                urlName = AutoUpdateConfig.APP_UPDATE_VERSION_URL + "?action=autoUpdateAPK&package=" + mContext.getPackageName() + "&native=" + mVerType;
            } else {
                urlName = AutoUpdateConfig.APP_UPDATE_VERSION_URL + "?action=autoUpdateAPK&package=" + mContext.getPackageName() + "&native=" + mVerType;
            }


            URL url = new URL(urlName);
            uRLConnection = (HttpURLConnection) url.openConnection();
            uRLConnection.setUseCaches(false);
            uRLConnection.setConnectTimeout(10000);
            uRLConnection.setReadTimeout(10000);
            uRLConnection.setRequestProperty("accept", "*/*");
            uRLConnection.setRequestProperty("Connection", "Keep-Alive");
            uRLConnection.setRequestProperty("Charset", "UTF-8");

            uRLConnection.connect();

            is = uRLConnection.getInputStream();
            buffer = new BufferedReader(new InputStreamReader(is));
            StringBuilder strBuilder = new StringBuilder();

            String line;
            while ((line = buffer.readLine()) != null) {
                strBuilder.append(line);
            }

            result = strBuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, "http post error", e);
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (uRLConnection != null) {
                uRLConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Works like parseJson4RbyAppMall, with three differences: it clears mApkUrl first and also
     * reads the force flag and optional MD5; it reports through mContext when that implements the
     * interface; and only JSONException is caught, so a non-numeric apkversion propagates to the
     * caller.
     */
    private void parseJson(String json) throws Exception {
        mThread.interrupt();
        Looper.prepare();
        JSONObject obj = null;
        boolean flag = false;
        String updateMessage = null;
        String tmpApkUrl = null;
        String tmpApkCode = null;
        // Cleared up front so that a failed parse leaves no stale URL for startDownload.
        mApkUrl = null;

        try {
            obj = new JSONObject(json);

            updateMessage = obj.optString("apkname", "");
            tmpApkUrl = obj.getString("apkurl");
            tmpApkCode = obj.getString("apkversion");
            // This key is required here: when it is missing, JSONException is thrown, the status
            // stays 0, and no force update can happen.
            String forceflag = obj.getString("apkforceupdateflag");
            // Optional: stays null when the reply has no apk_md5, and then the extra is omitted.
            mMd5 = obj.optString("apk_md5", null);
            String apkUrl = null;

            if (mServerParamMode == false) {
                apkUrl = AutoUpdateConfig.APP_UPDATE_SERVER_URL + tmpApkUrl;
            } else {
                apkUrl = AutoUpdateConfig.APP_UPDATE_SERVER_URL + tmpApkUrl;
            }

            int apkCode = Integer.parseInt(tmpApkCode);

            //判断版本
            int versionCode;
            if (mApkType) {
                versionCode = mMaxVersion;
            } else {
                versionCode = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionCode;
            }
            mLocalVer = versionCode;
            mRemotVer = apkCode;
            if (apkCode > versionCode) {
                Resources appRes = mContext.getResources();
                CharSequence appNameCharSeq = appRes.getText(appRes.getIdentifier("app_name", "string", mContext.getPackageName()));
                if (appNameCharSeq == null) {
                    updateMessage = UpdateChecker.NO_APP_NAME;
                } else {
                    updateMessage = appNameCharSeq.toString();
                }

                mApkUrl = apkUrl;
                mApkVersion = tmpApkCode;
                int localVersion = UpdateApkCheck.getInstance().getMaxApkVersion(mContext, apkCode);

                if (localVersion == -1) {
                    //有未下载完成的apk
                    mUpdateChecker.mUpdChkStatus = 3;//NO_UNLOAD
                    showNotification(DOWNLOAD_CONTINUE, updateMessage, apkUrl);
                } else if (apkCode > localVersion) {
                    //提醒下载新版本
                    mUpdateChecker.mUpdChkStatus = 2;//FIND_APP
                    showNotification(FIND_NEW_VERSION, updateMessage, apkUrl);
                } else if (apkCode == localVersion) {
                    //没有新版本,提醒安装
                    mUpdateChecker.mUpdChkStatus = 1;//NO_FIND_APP
                    showNotificationUpdate();
                } else {//小于本地的版本,不处理
                    mApkUrl = null;//不处理
                }

                //force mode
                if (forceflag.equalsIgnoreCase("1")) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else {
                Log.w(TAG, TAG + ":" + NO_NEW_VERSION);
            }

        } catch (PackageManager.NameNotFoundException e) {
        } catch (JSONException e) {
            Log.w(TAG, "parse json error", e);
        }

        // Forced update: an Activity that implements the interface receives the result; otherwise
        // DialogActivity is launched. Not forced: only that Activity is told.
        if (flag) {
            if (mContext instanceof AutoUpdFeedBackInterface) {
                ((AutoUpdFeedBackInterface) mContext).finishUpd(mUpdateChecker.mUpdChkStatus, mLocalVer, mRemotVer);
            } else {
                startForceUpdate();
            }
        } else {
            if (mContext instanceof AutoUpdFeedBackInterface) {
                ((AutoUpdFeedBackInterface) mContext).finishUpd(mUpdateChecker.mUpdChkStatus, mLocalVer, mRemotVer);
            }
        }
    }

    private void installApp() {
        mApkUrl = "/mnt/sdcard/sslx-release.apk";
        String fileName = mApkUrl.substring(mApkUrl.lastIndexOf("/")+1,mApkUrl.length());
        File dir= StorageUtils.getCacheDirectory(mContext);
        File apkFile = new File(dir,fileName);

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    //下载
    public static void startDownload() {
        // Status 0 means no check has produced a usable result, so nothing is started.
        if (mUpdateChecker.mUpdChkStatus == 0) {//状态无效
            Log.v(TAG, "startDownload failed:" + mUpdateChecker.mUpdChkStatus);
        } else if (mUpdateChecker.mUpdChkStatus == 1) {//没有新版本,安装
            Log.v(TAG, "startDownload failed:" + mUpdateChecker.mUpdChkStatus);
            installApk();
        } else if (mApkUrl != null) {//需要下载apk
            // Removes the prompt posted under id 0, since the download starts without a tap.
            cancelNotification();

            Intent intent = new Intent(mContext, DownloadService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("apkurl", mApkUrl);
            if (mApkVersion != null) {
                intent.putExtra("apkversion", mApkVersion);
            }

            if (mMd5 != null) {
                intent.putExtra("apk_md5", mMd5);
            }
            intent.putExtra("popinstall", mPopInstallActivity);
            mContext.startService(intent);

        } else {
            Log.v(TAG, "startDownload failed:" + mUpdateChecker.mUpdChkStatus);
        }

        // Cleared after every call, so calling again without a new check logs a failure, or for
        // status 1 makes installApk return early.
        mApkUrl = null;
    }

    //取消提醒
    private static void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notification builders post under id 0, so each replaces the other and this single
        // cancel removes whichever one is showing.
        notificationManager.cancel(0);
    }

    /**
     * Tapping the notification starts DownloadService with the same extras that startDownload
     * sends.
     */
    public void showNotification(String title, String content, String apkUrl) {
        /**
         * 触发下载服务
         */
        Intent myIntent = new Intent(mContext, DownloadService.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        myIntent.putExtra("apkurl", apkUrl);
        if (mApkVersion != null) {
            myIntent.putExtra("apkversion", mApkVersion);
        }

        if (mMd5 != null) {
            myIntent.putExtra("apk_md5", mMd5);
        }
        myIntent.putExtra("popinstall", mPopInstallActivity);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later prompt rewrites the extras of the
        // existing PendingIntent instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int smallIcon = mContext.getApplicationInfo().icon;


        Notification noti = new Notification.Builder(mContext)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingIntent)
                .getNotification();

        // The default sound is added to the existing defaults, while the flags are replaced
        // outright by FLAG_AUTO_CANCEL, so a tap dismisses the notification.
        noti.defaults |= Notification.DEFAULT_SOUND;
        noti.flags = Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, noti);
    }

    private static void installApk() {
        if (mApkUrl == null) {
            return;
        }

        // The file name is the last URL segment plus ".apk": a URL ending in dl/app12 gives
        // app12.apk in the StorageUtils cache directory.
        String ApkName = mApkUrl.substring(mApkUrl.lastIndexOf("/") + 1,mApkUrl.length()) + ".apk";
        File dir = StorageUtils.getCacheDirectory(mContext);
        File apkFile = new File(dir, ApkName);


        // Mode 644 lets processes outside the app, such as the installer, read the file;
        // ProcessBuilder.start returns without waiting for chmod to finish.
        String[] command = {"chmod", "644", apkFile.toString()};
        ProcessBuilder processbuilder = new ProcessBuilder(command);
        try {
            processbuilder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // Started from mContext, the Activity recorded by the last check that passed the gate.
        mContext.startActivity(intent);
    }

    /**
     * 更新通知栏
     */
    public void showNotificationUpdate() {
        //获得通知栏管理器
        NotificationManager notifyManager = (NotificationManager) mContext.
                getSystemService(Context.NOTIFICATION_SERVICE);

        //建造通知
        Notification.Builder builder = new Notification.Builder(mContext);

        //获得应用名
        String appName = mContext.getString(mContext.getApplicationInfo().labelRes);

        //获得图标
        int icon = mContext.getApplicationInfo().icon;

        //设置大标题、小图标
        builder.setContentTitle(appName).setSmallIcon(icon);

        //小标题
        builder.setContentText(DOWNLOAD_SUCCESS).setProgress(0, 0, false);

        /**
         * 安装应用
         */
        Intent installAPKIntent = new Intent(Intent.ACTION_VIEW);

        // Requires mApkUrl to be non-null, which the parsers ensure by setting it first; the name
        // is derived the same way as in installApk, so both point at the same file.
        String ApkName = mApkUrl.substring(mApkUrl.lastIndexOf("/") + 1,mApkUrl.length()) + ".apk";
        File dir = StorageUtils.getCacheDirectory(mContext);
        File apkFile = new File(dir, ApkName);


        // Same read permission as in installApk, so the installer opened by the tap can read the
        // file.
        String[] command = {"chmod", "644", apkFile.toString()};
        ProcessBuilder processbuilder = new ProcessBuilder(command);
        try {
            processbuilder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        installAPKIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");

        /**
         * 点击通知后启动安装页面
         */
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, installAPKIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // A tap opens the installer on the cached file; because this uses id 0, it replaces any
        // download prompt.
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.getNotification();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notifyManager.notify(0, notification);

    }

    /**
     * Returns false when there is no connectivity service or no active network; true only says a
     * network is connected, not that the update server can be reached.
     */
    private static boolean isNetworkAvailable(Context context) {
        boolean connected = false;
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // 获取网络连接管理的对象
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                // 判断当前网络是否已经连接
                connected = ni.isConnected();
            }
        }

        return connected;
    }

    // 通过反射获取获取设备型号(MODEL)
    private static String getMachineModule() {
        // Reads Build.MODEL through reflection, strips a fixed prefix and surrounding whitespace,
        // and returns the fixed fallback name on any exception.
        String module = "";
        try {
            Class<Build> buildClass = Build.class;
            Field modelField = buildClass.getField("MODEL");
            // MODEL is a static field, so the Build instance passed to Field.get is ignored.
            module = (String) modelField.get(new Build());
            module = module.replace("Readboy_", "").trim();
        } catch (Exception e) {
            module = "G12";
        }
        return module;
    }

    //开启强制升级的Activity
    public void startForceUpdate() {
        // Opens DialogActivity by class name in a new task; it is reached when a parse decides on
        // a forced update and no receiver takes the result.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mContext, "com.velbetix.update.DialogActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    //自定义管理Activity类
    public static void addActivity(Activity act) {
        // Adding the same Activity twice stores it twice, and List.remove deletes only the first
        // match, so it needs two removals.
        mList.add(act);
        Log.d(TAG, "UpdateChecker add:" + act);
    }

    public static void removeActivity(Activity act) {
        mList.remove(act);
        Log.d(TAG, "UpdateChecker remove:" + act);
    }

    /**
     * Finishes every registered Activity; entries remain until removeActivity runs, and any
     * exception is printed and ends the loop early.
     */
    public static void destoryActivity() {
        try {
            for (Activity activity : mList) {
                if (null != activity) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
