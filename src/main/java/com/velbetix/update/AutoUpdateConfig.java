/*
 * Holds process-wide update settings: two mutable static URLs that callers may overwrite at
 * startup through configAppUpdateURL, the intent extra keys that callers and DownloadService must
 * share to pass download URL, version, MD5 and install mode, and the message codes sent back
 * through a Messenger. Because the URLs are plain static fields, configuration has to happen
 * before anything reads them.
 */
package com.velbetix.update;

/**
 * auto update config class
 * 
 */
public class AutoUpdateConfig
{

    ////////////////////code url////////////////////////////////////

    public static String APP_UPDATE_VERSION_URL = "http://192.168.1.144:8082/bank_pm/QueryApkInfo.do";

    public static String APP_UPDATE_SERVER_URL = "http://192.168.1.144:8082/bank_pm";

    ////////////////////service use const/////////////////////////////

    public static final String APK_DOWNLOAD_URL = "apkurl";

    public static final String APK_UPDATE_CONTENT = "apkname";

    public static final String APK_VERSION_CODE = "apkversion";

    // force update flag
    public static final String APK_FORCE_UPDATE = "apkforceupdateflag";

    // pop install or notification install
    public static final String APK_POP_INSTALLPROPERTY = "popinstall";

    public static final String APK_MD5 = "apk_md5";

    /**************************** message const *******************************************/
    // config message
    public static final int MSG_APKFORCEUPDATE = -200;

    public static final int MSG_AUTOUPDATE = -202;

    public static final int MSG_APKCHECKFINISH = -203;

    /**
     * configure url, the version url is derived from the server url
     * 
     * @param dlAddr server url
     */
    public static void configAppUpdateURL(String dlAddr)
    {
        // A null argument leaves both URLs unchanged; otherwise the version URL is rebuilt from
        // the new server URL by appending "/QueryApkInfo.do".
        if (dlAddr != null)
        {
            APP_UPDATE_SERVER_URL = dlAddr;
            APP_UPDATE_VERSION_URL = APP_UPDATE_SERVER_URL + "/QueryApkInfo.do";
        }
    }

    /**
     * Unlike the one-argument form, each URL is set independently and the version URL is never
     * derived from the server URL; a null argument leaves that field as it was.
     */
    public static void configAppUpdateURL(String verAddr, String dlAddr)
    {
        if (verAddr != null)
        {
            APP_UPDATE_VERSION_URL = verAddr;
        }
        if (dlAddr != null)
        {
            APP_UPDATE_SERVER_URL = dlAddr;
        }
    }

    /**
     * check host
     *@param machineType  machineType
     *@param serverParamMode  server param mode
     * @return always true
     */
    public static boolean checkHost(String machineType, boolean serverParamMode)
    {
        return true;

    }

}
