/*
 * Static helpers for a kiosk WebView app: a cache and memory check with a matching wipe, an app
 * restart, a kernel version parser and a set of device-model probes. The model probes read Build
 * fields, /proc/version through getFormattedKernelVersion and, for newer boards, a getprop result
 * through executeShellCommandStringResult. The family checks isEvmeniaTouchPanel,
 * isSchneiderTouchPanel and isMertenTouchPanel are ORs of these probes, and isSupportedPanel ORs
 * the three families. isLowOnMemory uses countFileSizeRecursive to size both cache directories,
 * and deleteCache pairs with it to empty them. Nothing is cached, so each probe call reads the
 * kernel file or starts a process again.
 */
package eu.evmenia.kioskbrowser.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.CookieManager;

import eu.evmenia.kioskbrowser.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Name of the directory under the app data directory that deleteCache skips, so saved
     * preferences survive a wipe.
     */
    public static final String SHARED_PREFERENCES_FOLDER = "shared_prefs";

    public static final String MASTER_PASSWORD = "211522382715145";
    public static final String DEVICE_NOT_SUPPORTED_UNLOCK_PASSWORD = "1921161615182054";

    /**
     * Limits for isLowOnMemory: free system RAM in whole MB, combined cache size in whole MB, and
     * combined entry count, where directories count as entries.
     */
    public static final int THRESHOLD_MIN_MEMORY_MB = 40;
    public static final int THRESHOLD_MAX_CACHE_MB = 20;
    public static final int THRESHOLD_MAX_CACHE_FILES_COUNT = 4000;

    private static final String MANUFACTURER_EVMENIA = "EVMENIA";
    public static final String KIQ_EVMENIA = "EVMENIA";
    public static final String KIQ_EVMENIA_BUILD_PREFIX = "K0-R4";
    public static final String TZ_A8_EVMENIA = "EVMENIA";
    public static final String TZ_A9_EVMENIA = "EVMENIA";
    public static final String TZ_A9_EVMENIA_BUILD_PREFIX = "A0-";
    public static final String TZ_A9_EVMENIA_ANDROID4_BUILD_PREFIX = "R2";
    public static final String TZ_A9_EVMENIA_ANDROID5_BUILD_PREFIX = "R3";

    public static final String TZ_A53_EVMENIA = "EVMENIA";
    public static final String TZ_A53_EVMENIA_BUILD_PREFIX = "A0-R4";

    public static final String UMOTION_A53_MERTEN = "EVMENIA";
    public static final String UMOTION_A53_SCHNEIDER = "EVMENIA";
    public static final String UMOTION_A53_MERTEN_BUILD_PREFIX = "M0-R4";
    public static final String UMOTION_A53_SCHNEIDER_BUILD_PREFIX = "S0-R4";

    public static final String CTP08_A53_EVMENIA_BUILD_PREFIX = "CTP-R4";
    public static final String CTP08_A53_EVMENIA = "EVMENIA";

    public static final String CTP08_A53_A10_DIVUS_MODEL="CTP08_V3";
    public static final String CTP08_A53_A10_DIVUS_PLATFORM="rk3368";
    /**
     * Compared by equality with Build.VERSION.SDK_INT, so only API level 29 matches and later
     * releases do not.
     */
    public static final int CTP08_A53_A10_EVMENIA_SDK=Build.VERSION_CODES.Q;

    public static final String UMOTION_A8_MERTEN = "EVMENIA";
    public static final String UMOTION_A8_SCHNEIDER = "EVMENIA";
    public static final String UMOTION_A9_MERTEN = "EVMENIA";
    public static final String UMOTION_A9_SCHNEIDER = "EVMENIA";
    public static final String UMOTION_A9_MERTEN_BUILD_PREFIX = "M0-";
    public static final String UMOTION_A9_SCHNEIDER_BUILD_PREFIX = "S0-";
    public static final String UMOTION_A9_MERTEN_ANDROID4_BUILD_PREFIX = "R2";
    public static final String UMOTION_A9_SCHNEIDER_ANDROID4_BUILD_PREFIX = "R2";

    public static final String TERMINATE_FROM_APPGUARD="eu.evmenia.kioskbrowser.terminate_from_appguard";

    private static final String MDOEL_TOUCHZONE="TOUCHZONE_V4";
    private static final String BOARD_RK3399="rk3399";
	
	/**
	 * Any one of the three limits is enough to return true. Both sizes are truncated to whole MB
	 * before comparing, so a 20.9 MB cache becomes 20 and passes, while 21 MB fails. The same goes
	 * for RAM: 40.5 MB free becomes 40 and is not low, and 39.9 MB becomes 39 and is.
	 */
	public static boolean isLowOnMemory(Context context) {
        long[] counts = countFileSizeRecursive(context.getCacheDir());
        long totalFilesCount = counts[0];
        long totalSizeOfInternalCache = counts[1];

        // The external cache directory may be null when no shared storage is mounted;
        // countFileSizeRecursive then adds {0, 0}.
        counts = countFileSizeRecursive(context.getExternalCacheDir());
        totalFilesCount = totalFilesCount + counts[0];
        totalSizeOfInternalCache = totalSizeOfInternalCache + counts[1];

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem / (1024 * 1024);
        long sizeOfInternalCacheMB = totalSizeOfInternalCache / (1024 * 1024);
        return availableMegs < THRESHOLD_MIN_MEMORY_MB || sizeOfInternalCacheMB > THRESHOLD_MAX_CACHE_MB || totalFilesCount > THRESHOLD_MAX_CACHE_FILES_COUNT;
    }

    // returns {file count, total size in bytes}; directories count as one entry each
    private static long[] countFileSizeRecursive(File f) {
        // Index 0 holds the entry count and index 1 the byte total; a null argument returns {0,
        // 0}.
        long[] counts = new long[2];
        if (f == null)
            return counts;

        if (f.isDirectory()) {
            // list() returns null if the directory cannot be read, and then only the directory
            // itself is counted. For example, a folder holding two files of 100 and 50 bytes gives
            // {3, 150}.
            String[] children = f.list();
            if (children != null) {
                for (String child : children) {
                    long[] childCounts = countFileSizeRecursive(new File(f, child));
                    counts[0] = counts[0] + childCounts[0];
                    counts[1] = counts[1] + childCounts[1];
                }
            }

            counts[0] = counts[0] + 1;
        } else {
            counts[0] = 1;
            counts[1] = f.length();
        }

        return counts;
    }

    public static void deleteCache(Context context) {
        // The WebView's own cache and all cookies are cleared before the files on disk are
        // removed.
        MainActivity.getWebView().clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        if(cookieManager != null) {
            // removeAllCookies exists from Lollipop on; a null callback runs the removal without
            // reporting when it finishes. Older devices use the deprecated synchronous call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                cookieManager.removeAllCookies(null);
            else
                cookieManager.removeAllCookie();
        }

        // The parent of the cache directory is the app's data directory. Every entry in it except
        // shared_prefs is emptied, including databases and files, not just the cache.
        File cacheDir = context.getCacheDir().getParentFile();
        if (cacheDir != null && cacheDir.exists()) {
            String[] children = cacheDir.list();
            if (children != null && children.length != 0) {
                for (String child : children) {
                    if (child.contentEquals(SHARED_PREFERENCES_FOLDER)) {
                        continue;
                    }
                    deleteFileRecursively(new File(cacheDir, child));
                }
            }
        }
        cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            String[] children = cacheDir.list();
            if (children != null && children.length != 0) {
                for (String child : children) {
                    deleteFileRecursively(new File(cacheDir, child));
                }
            }
        }
    }

    // deletes files only; directories themselves are kept
    private static boolean deleteFileRecursively(File f) {
        boolean result = true;
        if (f != null) {
            if (f.isDirectory()) {
                String[] children = f.list();
                if (children != null && children.length != 0) {
                    for (String child : children) {
                        result = deleteFileRecursively(new File(f, child));
                        if (!result) {
                            return false;
                        }
                    }
                }

            } else {
                result = f.delete();
            }
        }

        return result;
    }

    public static void restartApp(Context context) {
        // Reusing a fixed request code with FLAG_CANCEL_CURRENT replaces any restart intent still
        // pending from an earlier call, so only one relaunch is queued.
        final int PENDING_INTENT_ID = 123456;
        PendingIntent mPendingIntent =
                PendingIntent.getActivity(context, PENDING_INTENT_ID, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The relaunch is scheduled 500 ms ahead on the wall clock and the process is killed at
        // once. The alarm service then starts MainActivity in a new process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
        System.exit(0);
    }

    public static String getFormattedKernelVersion() {
        String procVersionStr;

        try {
            // Only the first line of /proc/version is read, and the reader is closed even if
            // readLine throws.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            // Groups 1 and 3 capture the release string and build signature but are not used.
            // Group 2 is the builder token after the release, up to the first space or closing
            // parenthesis, optionally including an @ and a host part that stops at the first dot.
            final String PROC_VERSION_REGEX =
                    "\\w+\\s+" /* ignore: Linux */ + "\\w+\\s+" /* ignore: version */ + "([^\\s]+)\\s+" /* group 1: 2.6.22-omap1 */ + "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" /* group 2: (xxxxxx@xxxxx.constant) */ + "\\(.*?(?:\\(.*?\\)).*?\\)\\s+" /* ignore: (gcc ..) */ + "([^\\s]+)\\s+" /* group 3: build signature #1 */ + "(?:PREEMPT\\s+)?" /* ignore: PREEMPT (optional) */ + "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()) {
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                return "Unavailable";
            } else {
                // The returned value is the builder token, not the version number. The startsWith
                // and contains tests in the panel probes are applied to it.
                return m.group(2);
            }
        } catch (IOException e) {
            return "Unavailable";
        }
    }

    public static boolean isSupportedPanel() {
        return isEvmeniaTouchPanel() || isSchneiderTouchPanel() || isMertenTouchPanel();
    }

    public static boolean isEvmeniaTouchPanel() {
        return isEvmeniaTZA8() || isEvmeniaTZA9() || isEvmeniaTZA53() || isEvmeniaCTP08A53() || isEvmeniaCTP08A53Android10() || isEvmeniaKIQ() || isEvmeniaTZA72();
    }

    public static boolean isEvmeniaTZA8() {
        // Only API level 10 devices can match. The kernel read happens after the SDK test because
        // && short-circuits.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 && getFormattedKernelVersion().startsWith(MANUFACTURER_EVMENIA);
    }

    public static boolean isEvmeniaTZA9() {
        // The prefixes join into "A0-R2" or "A0-R3", and Build.DISPLAY must begin with one of them
        // before the kernel string is read.
        return (Build.DISPLAY.startsWith(TZ_A9_EVMENIA_BUILD_PREFIX + TZ_A9_EVMENIA_ANDROID4_BUILD_PREFIX) || Build.DISPLAY.startsWith(TZ_A9_EVMENIA_BUILD_PREFIX + TZ_A9_EVMENIA_ANDROID5_BUILD_PREFIX)) && getFormattedKernelVersion().contains(MANUFACTURER_EVMENIA);
    }

    public static boolean isEvmeniaTZA53() {
        return Build.DISPLAY.startsWith(TZ_A53_EVMENIA_BUILD_PREFIX) && getFormattedKernelVersion().contains(MANUFACTURER_EVMENIA);
    }

    public static boolean isEvmeniaCTP08A53() {
        return Build.DISPLAY.startsWith(CTP08_A53_EVMENIA_BUILD_PREFIX) && getFormattedKernelVersion().contains(CTP08_A53_EVMENIA);
    }

    public static boolean isEvmeniaCTP08A53Android10() {
        // The board platform comes from getprop, so this probe starts a shell process each time it
        // runs. Manufacturer and model must match the constants exactly.
        return (Build.MANUFACTURER.contentEquals(CTP08_A53_EVMENIA) && Build.MODEL.contentEquals(CTP08_A53_A10_DIVUS_MODEL) && executeShellCommandStringResult("getprop ro.board.platform").contentEquals(CTP08_A53_A10_DIVUS_PLATFORM) && Build.VERSION.SDK_INT==CTP08_A53_A10_EVMENIA_SDK);
    }

    public static boolean isEvmeniaKIQ() {
        return Build.DISPLAY.startsWith(KIQ_EVMENIA_BUILD_PREFIX) && getFormattedKernelVersion().contains(KIQ_EVMENIA);
    }

    public static boolean isEvmeniaTZA72(){
        return Build.MANUFACTURER.contentEquals(MANUFACTURER_EVMENIA) && Build.MODEL.contentEquals(MDOEL_TOUCHZONE) && executeShellCommandStringResult("getprop ro.board.platform").contentEquals(BOARD_RK3399);
    }

    public static boolean isSchneiderTouchPanel() {
        return isSchneiderUmotionA8() || isSchneiderUmotionA9() || isSchneiderUmotionA53();
    }

    public static boolean isSchneiderUmotionA8() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 && getFormattedKernelVersion().startsWith(UMOTION_A8_SCHNEIDER);
    }

    public static boolean isSchneiderUmotionA9() {
        // The A9 prefixes join to "S0-R2" here and to "M0-R2" in isMertenUmotionA9.
        return Build.DISPLAY.startsWith(UMOTION_A9_SCHNEIDER_BUILD_PREFIX + UMOTION_A9_SCHNEIDER_ANDROID4_BUILD_PREFIX) && getFormattedKernelVersion().contains(UMOTION_A9_SCHNEIDER);
    }

    public static boolean isSchneiderUmotionA53() {
        return Build.DISPLAY.startsWith(UMOTION_A53_SCHNEIDER_BUILD_PREFIX) && getFormattedKernelVersion().contains(UMOTION_A53_SCHNEIDER);
    }

    public static boolean isMertenTouchPanel() {
        return isMertenUmotionA8() || isMertenUmotionA9() || isMertenUmotionA53();
    }

    public static boolean isMertenUmotionA8() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 && getFormattedKernelVersion().startsWith(UMOTION_A8_MERTEN);
    }

    public static boolean isMertenUmotionA9() {
        return Build.DISPLAY.startsWith(UMOTION_A9_MERTEN_BUILD_PREFIX + UMOTION_A9_MERTEN_ANDROID4_BUILD_PREFIX) && getFormattedKernelVersion().contains(UMOTION_A9_MERTEN);
    }

    public static boolean isMertenUmotionA53() {
        return Build.DISPLAY.startsWith(UMOTION_A53_MERTEN_BUILD_PREFIX) && getFormattedKernelVersion().contains(UMOTION_A53_MERTEN);
    }

    /**
     * Waits for the command to exit before reading, then returns only the first line of its
     * standard output. It returns null if the command fails to start, is interrupted or prints
     * nothing.
     */
    public static String executeShellCommandStringResult(String command) {
        String result = null;
        Process process = null;
        BufferedReader stdInputReader=null;
        try {
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            stdInputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            result = stdInputReader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close and the destroy call sit in their own try block, so one failure, or a
            // null reader or process, does not stop the rest of the cleanup.
            try {
                stdInputReader.close();
            } catch (Exception ex) { }
            try {
                process.getErrorStream().close();
            } catch (Exception ex) { }
            try {
                process.getInputStream().close();
            } catch (Exception ex) { }
            try {
                process.getOutputStream().close();
            } catch (Exception ex) { }
            try {
                process.destroy();
            } catch (Exception ex) { }
        }

        return result;
    }

}
