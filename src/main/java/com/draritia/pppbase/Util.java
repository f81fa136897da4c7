/*
 * Static helpers for an Android app that reaches its context through the tab activity held by
 * DataManager: resource and build-type lookups, file locations, zipping, network checks, e-mail,
 * terms-of-service and password prompts. Error, debug and info messages go through
 * queueMessageDialog into a Handler and are shown one dialog at a time by showQueuedMessage.
 * pendingMessage marks the message on screen, and every dialog button either sends the next queued
 * message or clears that mark. setVisibleActivity puts the on-screen message back at the head of
 * the queue when the activity changes, and restarts the queue once an activity is visible again.
 * showFatalError builds a stack report and a zip of data files, then posts them to a separate
 * handler whose dialog ends the process. Nearly every helper calls getAppContext, so DataManager
 * must already hold a tab activity.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.draritia.pppbase.models.Node;

import fileio.FileCopier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class Util {
    /**
     * Cached result of getFlavorName; it is worked out from the package name on the first call and
     * reused afterwards.
     */
    private static String flavorName;
    /**
     * Written by updateExternalStorageState. It stays false until registerStorageReceiver has run,
     * and while it is false getLegacyExternalFile returns null.
     */
    static boolean externalStorageReadable;
    // Message Queue
    private static ArrayList<Message> messageQueue = new ArrayList<>();
    /**
     * Copy of the message whose dialog is currently up. Null means no queued dialog is showing,
     * which lets queueMessageDialog hand a new message straight to the handler.
     */
    private static Message pendingMessage;
    /**
     * Dialog built by showQueuedMessage; setVisibleActivity dismisses it when it puts the pending
     * message back in the queue.
     */
    private static Dialog currentDialog;
    /**
     * Built with the no-argument Handler constructor during class initialisation, so it handles
     * messages on the Looper of the thread that first loads Util.
     */
    private static Handler messageHandler = new MessageHandler();
    /**
     * Stays null until the first showFatalError call; once set, it makes every later
     * showFatalError call return at once.
     */
    private static Handler fatalErrorHandler;

    /**
     * Kept so that unregisterStorageReceiver can pass the same instance that was registered.
     */
    private static BroadcastReceiver storageReceiver;

    /**
     * Set through setBuildType and compared with the beta and debug codes read from integer
     * resources.
     */
    private static int buildType;

    /**
     * Lazy cache for getTargetValue: null means not yet looked up, and -1 means the resource does
     * not exist.
     */
    private static Integer targetValue = null;
    /**
     * Callbacks gathered from every showTermsOfService call made while its dialog is pending. The
     * list stays index-aligned with declineListeners, and both are cleared together.
     */
    private static List<DialogInterface.OnClickListener> acceptListeners;
    private static List<DialogInterface.OnClickListener> declineListeners;
    /**
     * Goes through getAppContext, so it needs DataManager to have a tab activity.
     */
    static Resources getResources() {
        return getAppContext().getResources();
    }

    /**
     * Returns the application context of the tab activity, so references to it outlive any single
     * activity.
     */
    static Context getAppContext() {
        return DataManager.requireTabActivity().getApplicationContext();
    }

    /**
     * Returns null when filename is null, when external storage is not readable, or when the
     * external root is missing. Otherwise it returns external root / app subdirectory / filename.
     */
    private static File getLegacyExternalFile(String filename) {
        if (filename == null) {
            return null;
        } else if (!externalStorageReadable) {
            Util.logMessage("No external storage available.");
            return null;
        } else if (Environment.getExternalStorageDirectory() == null) {
            Util.logMessage("No external files dir.");
            return null;
        } else {
            String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Util.getAppSubdirectory();

            return new File(folderPath, filename);
        }
    }

    /**
     * Watches four media events so that externalStorageReadable follows mount changes. The last
     * call sets the starting value, because broadcasts only arrive when something changes.
     */
    static void registerStorageReceiver() {
        Util.logCallerLocation();
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Util.logMessage("Storage: " + intent.getData());
                Util.updateExternalStorageState();
            }
        };
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_SHARED");
        intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
        // Media broadcasts carry a file URI, and an IntentFilter without a data scheme only
        // matches intents that have no data.
        intentFilter.addDataScheme("file");
        Util.getAppContext().registerReceiver(Util.storageReceiver, intentFilter);
        updateExternalStorageState();
    }

    /**
     * s is resolved against the active set's directory. The drawable is shrunk only when it is
     * taller than n, and the aspect ratio is kept. For example, 400x200 with n=100 gives a factor
     * of 0.5 and bounds of 200x100; an image no taller than n keeps its natural bounds. Returns
     * null if the file cannot be decoded.
     */
    static Drawable loadScaledDrawable(final String s, final int n) {
        String absolutePath = new File(DataManager.getActiveSet().getDirectory(), s).getAbsolutePath();
        final Drawable drawable = Drawable.createFromPath(absolutePath);
        if (drawable == null) {
            return null;
        }
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        if (drawable.getIntrinsicHeight() > n) {
            float n5 = (float) n / drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth() * n5), (int)(drawable.getIntrinsicHeight() * n5));
        }
        return drawable;
    }

    /**
     * Reports the error in the message queue with both the e-mail button and the ignore button,
     * and writes a log line only in beta or debug builds.
     */
    static void logErrorWithStack(final String message, final Integer protocolId) {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int frame;
        // Skip frames that belong to this class to report the real caller
        for (frame = 3; stackTrace[frame].getFileName().contains("Util"); ++frame) {
        }
        final String text = stackTrace[frame].getMethodName() + " (" + stackTrace[frame].getFileName() + ":" + stackTrace[frame].getLineNumber() + ")" + ":" + message;
        if (Util.isBetaOrDebugBuild()) {
            writeLog("e", "PPP", "ERROR: " + text + "\n");
        }
        // The arguments turn on e-mail and the ignore option and leave force off, so a text that
        // has already been ignored is dropped.
        queueMessageDialog(2131820665, text, protocolId, true, true, false, false);
    }

    /**
     * Frame 3 here is the caller of logException. The text then goes through logError, which adds
     * the protocol id and queues the dialog.
     */
    static void logException(final Exception ex) {
        logError("Unexpected exception at " + Thread.currentThread().getStackTrace()[3].toString() + ":\n" + ex.toString());
        ex.printStackTrace();
    }

    /**
     * Does nothing in release builds. In beta or debug builds it logs and queues a dialog that has
     * no e-mail or ignore buttons.
     */
    static void debugLog(final String s) {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final String s2 = (stackTrace[3].getMethodName() + " (" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ")") + ":" + s;
        if (isBetaOrDebugBuild()) {
            writeLog("i", "PPP", "DEBUG: " + s2 + "\n");
            Util.queueMessageDialog(2131820650, s2, null, true, false, false, false);
        }
    }

    /**
     * Runs at most once per process. FatalErrorHandler uses the no-argument Handler constructor,
     * so the calling thread must have a Looper, and the dialog is shown on that thread.
     */
    static void showFatalError(final String message) {
        if (Util.fatalErrorHandler != null) {
            return;
        }
        Util.fatalErrorHandler = new FatalErrorHandler();
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String text = (stackTrace[3].getMethodName() + " (" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ")") + ":" + message;
        final StringBuilder sb = new StringBuilder("FATAL ERROR: " + text + "\n");
        // Frames from index 4 on are the callers above the one already named, added one per line.
        for (int i = 4; i < stackTrace.length; ++i) {
            sb.append(stackTrace[i].toString());
            sb.append("\n");
        }
        text = sb.toString();
        final Message msg = Message.obtain();
        final Bundle data = new Bundle();
        try {
            // createTempFile names the file "debugArchive", then a generated part, then ".zip",
            // inside the internal files dir.
            final File tempFile = File.createTempFile("debugArchive", ".zip", getFile(".", Util.StorageLocation.Internal));
            final String name = tempFile.getName();
            // "debugArchive" has 12 characters, so the substring keeps only the generated middle.
            // For example, debugArchive123.zip gives logcat123.txt.
            final File logcatFile = getFile("logcat" + name.substring(12, name.length() - 4) + ".txt", Util.StorageLocation.Internal);
            // Always zips the internal files dir, and also the active set's directory when a set
            // is loaded.
            final File[] directories = (DataManager.getActiveSet() != null) ? new File[] { getFile("", Util.StorageLocation.Internal), DataManager.getActiveSet().getDirectory() } : new File[] { getFile("", Util.StorageLocation.Internal) };
            final String[] extensions = { ".plist", ".xml", ".txt", ".dat" };
            // zipFiles throws when it fails. The catch below then adds the reason to the text, and
            // the bundle gets no archive path, so the dialog shows no attachment option.
            zipFiles(tempFile, directories, extensions);
            logcatFile.delete();
            data.putString("debugArchivePath", tempFile.getAbsolutePath());
        }
        catch (Exception ex) {
            text += "\n\nUnable to generate debug archive due to exception: " + ex.getMessage();
        }
        data.putString("messageString", text);
        msg.setData(data);
        Util.fatalErrorHandler.sendMessage(msg);
    }

    /**
     * Exits at once when no activity is visible. Both buttons end the process with status 1. The
     * archive is deleted unless the checkbox asked for it to be attached to the e-mail.
     */
    private static void showFatalErrorDialog(final Message message) {
        if (getVisibleActivity() == null) {
            System.exit(1);
        }
        final String text = message.getData().getString("messageString");
        final String debugArchivePath = message.getData().getString("debugArchivePath");
        if (isBetaOrDebugBuild()) {
            writeLog("e", "PPP", text);
        }
        // The dialog is built on the tab activity, not on the visible activity checked above.
        final TabsFragmentActivity tabsFragmentActivity = DataManager.requireTabActivity();
        final CheckBox checkBox = new CheckBox(tabsFragmentActivity);
        checkBox.setChecked(false);
        final TextView textView = new TextView(tabsFragmentActivity);
        textView.setText(2131820545);
        final LinearLayout linearLayout = new LinearLayout(tabsFragmentActivity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(checkBox);
        linearLayout.addView(textView);
        final AlertDialog.Builder builder = new AlertDialog.Builder(tabsFragmentActivity);
        // Not cancelable, so one of the two buttons is the only way out.
        builder.setMessage(text).setTitle("Fatal Error").setCancelable(false).setView(linearLayout).setPositiveButton("Quit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                if (debugArchivePath != null) {
                    deleteRecursive(new File(debugArchivePath), true);
                }
                dialogInterface.dismiss();
                System.exit(1);
            }
        }).setNegativeButton("E-Mail", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                // The attachment path is passed only when the box is ticked; sendEmail copies that
                // file into the cache dir before sharing it.
                sendEmail("support@helpdesk.example", "Fatal Error", text, true, checkBox.isChecked() ? debugArchivePath : null);
                if (debugArchivePath != null && !checkBox.isChecked()) {
                    deleteRecursive(new File(debugArchivePath), true);
                }
                dialogInterface.dismiss();
                System.exit(1);
            }
        });
        builder.create().show();
    }

    /**
     * Plain-text block that sendEmail adds to the body when withDebugInfo is true. It names the
     * active protocol's title and version, or "None".
     */
    static String buildDebugInfo() {
        String info = "Please leave the following debug information:\n" + getDebugInfoHeader() + "\n";
        info += "VERSION: " + Util.getVersionString() + " \n";
        if (DataManager.getActiveSet() != null) {
            info += "Active Protocol: " + DataManager.getActiveSet().getSetMetaManager().getTitle() + " (" + DataManager.getActiveSet().getVersion() + ")\n";
        } else {
            info += "Active Protocol: None.\n";
        }
        info += "OS: " + Build.VERSION.SDK_INT + "\n";
        info += "MODEL: " + Build.MODEL + "\n";
        info += "MANUFACTURER: " + Build.MANUFACTURER + "\n";
        info += "PRODUCT: " + Build.PRODUCT + "\n";
        return info;
    }

    /**
     * Looks up an integer resource named "target" by name only once. A missing resource is stored
     * as -1, which hasTargetValue treats as absent.
     */
    static int getTargetValue() {
        if (Util.targetValue == null) {
            final int identifier = Util.getResources().getIdentifier("target", "integer", getAppContext().getPackageName());
            if (identifier == 0) {
                Util.targetValue = -1;
            } else {
                Util.targetValue = getResources().getInteger(identifier);
            }
        }
        return Util.targetValue;
    }

    /**
     * The resource text is used as a String.format pattern even when no arguments are given, so a
     * literal percent sign in such a string must be written as %%.
     */
    static String formatString(final int n, final Object... array) {
        return String.format(getResources().getText(n).toString(), array);
    }

    static String getTitleText() {
        return getResources().getText(2131820891).toString();
    }

    static String getDialogLabel() {
        return getResources().getText(2131820645).toString();
    }

    static String getDebugInfoHeader() {
        return getResources().getText(2131820593).toString();
    }

    /**
     * Returns Internal only when usable internal space is strictly greater than n bytes; otherwise
     * it returns None. For example, a 50 MB request with 49 MB free gives None. The logged sizes
     * are whole megabytes from integer division.
     */
    static StorageLocation chooseStorageLocation(final long n) {
        logMessage("dataSize: " + n / 1024L / 1024L + "MB\nInternal storage available: " + getFreeInternalSpace() / 1024L / 1024L + "MB\n");
        if (getFreeInternalSpace() > n) {
            return Util.StorageLocation.Internal;
        }
        return Util.StorageLocation.None;
    }

    static long getFreeInternalSpace() {
        return getAppContext().getFilesDir().getUsableSpace();
    }

    /**
     * Returns null for a null or missing file, and also when opening fails, after logging the
     * exception. The caller must close any stream it gets back.
     */
    static FileInputStream openInputStream(final File file) {
        FileInputStream fileInputStream = null;
        if (file != null && file.exists()) {
            try {
                fileInputStream = new FileInputStream(file);
            }
            catch (IOException ex) {
                logException(ex);
            }
        }
        return fileInputStream;
    }

    /**
     * May be called from any thread; the tab switch is posted to the UI thread because tabHost
     * belongs to it.
     */
    public static void goToProtocolsTab() {
        final TabsFragmentActivity tabsFragmentActivity = DataManager.requireTabActivity();
        tabsFragmentActivity.runOnUiThread(() -> selectProtocolsTab(tabsFragmentActivity));
    }

    private static void selectProtocolsTab(final TabsFragmentActivity tabsFragmentActivity) {
        tabsFragmentActivity.tabHost.setCurrentTabByTag("Protocols");
    }

    public static void goToSettingsTab() {
        final TabsFragmentActivity tabsFragmentActivity = DataManager.requireTabActivity();
        tabsFragmentActivity.runOnUiThread(() -> selectSettingsTab(tabsFragmentActivity));
    }

    private static void selectSettingsTab(final TabsFragmentActivity tabsFragmentActivity) {
        tabsFragmentActivity.tabHost.setCurrentTabByTag("Settings");
    }

    /**
     * Returns null when the app has no string resource named TOSOverride.
     */
    static String getTosOverride() {
        final int identifier = getResources().getIdentifier("TOSOverride", "string", getAppContext().getPackageName());
        if (identifier == 0) {
            return null;
        }
        return getResources().getString(identifier);
    }

    /**
     * Returns null when the app has no string resource named TOSPreface.
     */
    static String getTosPreface() {
        final int identifier = getResources().getIdentifier("TOSPreface", "string", getAppContext().getPackageName());
        if (identifier == 0) {
            return null;
        }
        return getResources().getString(identifier);
    }

    static void showToast(final String s, final int n) {
        Toast.makeText(getAppContext(), s, n).show();
    }

    /**
     * Null whenever setVisibleActivity was last called with null; many helpers here then skip or
     * queue their work.
     */
    static Activity getVisibleActivity() {
        return DataManager.shared().visibleActivity;
    }

    /**
     * Splits text into arguments. Each one is either a quoted run (straight or curly quotes,
     * closing quote optional) or a run of non-space characters. Quoted runs are trimmed, inner
     * whitespace is collapsed to single spaces, and empty results are dropped. For example, say
     * “hi   there” now gives [say, hi there, now], and an unclosed "abc gives [abc].
     */
    public static ArrayList splitArguments(final String s) {
        final ArrayList list = new ArrayList();
        final Matcher matcher = Pattern.compile("[\"\u201c\u201d]([^\"\u201c\u201d]*)[\"\u201c\u201d]?|(\\S+)").matcher(s);
        while (matcher.find()) {
            String s2;
            if (matcher.group(1) != null) {
                s2 = matcher.group(1).trim().replaceAll("\\s+", " ");
            } else {
                s2 = matcher.group(2).trim();
            }
            if (!s2.isEmpty()) {
                list.add(s2);
            }
        }
        return list;
    }

    /**
     * True when the integer resource is anything other than 0.
     */
    static boolean isFlagEnabled() {
        return getAppContext().getResources().getInteger(2131296258) != 0;
    }

    static int getColor(final int n) {
        return ResourcesCompat.getColor(getResources(), n, null);
    }

    /**
     * "activity" is the service name that Context.ACTIVITY_SERVICE stands for.
     */
    static ActivityManager getActivityManager() {
        return (ActivityManager)Util.getAppContext().getSystemService("activity");
    }

    /**
     * The suffix comes from the config integer resource, not from buildType, so it can differ from
     * what isBetaOrDebugBuild reports.
     */
    static String getVersionString() {
        String versionName = getPackageInfo().versionName;
        if (getConfigInteger() == getBetaVersionCode()) {
            versionName += " beta";
        } else if (getConfigInteger() == getDebugVersionCode()) {
            versionName += " debug";
        }
        return versionName;
    }

    /**
     * If the package lookup fails, it logs the failure and returns an empty PackageInfo, whose
     * versionName is null.
     */
    static PackageInfo getPackageInfo() {
        try {
            return getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException ex) {
            Util.logException(ex);
            return new PackageInfo();
        }
    }

    static int getConfigInteger() {
        return getAppContext().getResources().getInteger(2131296327);
    }

    static int getBetaVersionCode() {
        return getAppContext().getResources().getInteger(2131296263);
    }

    static int getDebugVersionCode() {
        return getAppContext().getResources().getInteger(2131296264);
    }

    static int getAltVersionCode() {
        return getAppContext().getResources().getInteger(2131296265);
    }

    /**
     * Reads buildType, which stays 0 until setBuildType runs.
     */
    static boolean isBetaOrDebugBuild() {
        return Util.buildType == getBetaVersionCode() || Util.buildType == getDebugVersionCode();
    }

    static boolean isDebugBuild() {
        return Util.buildType == getDebugVersionCode();
    }

    /**
     * -1 is the value getTargetValue stores when no "target" resource exists.
     */
    static boolean hasTargetValue() {
        return getTargetValue() != -1;
    }

    /**
     * Needs a visible activity. A link that no installed app can open ends in a short toast
     * instead of an exception.
     */
    static void openUrl(final CharSequence charSequence) {
        final Uri data = Uri.parse(charSequence.toString());
        final Intent intent = new Intent("android.intent.action.VIEW", data);
        try {
            getVisibleActivity().startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            showToast("Invalid URL in link.", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Errors such as unregistering a receiver that was never registered are logged and not thrown,
     * so this can be called more than once.
     */
    static void unregisterStorageReceiver() {
        Util.logCallerLocation();
        try {
            getAppContext().unregisterReceiver(Util.storageReceiver);
        }
        catch (Exception ex) {
            Util.logMessage("Exception: " + ex.getMessage());
        }
    }

    /**
     * Returns null for a null name. A name that starts with "/" is used as an absolute path
     * whatever the location. An empty name gives the base directory itself, which is how
     * showFatalError and zipFiles find the internal files dir. For example, ("a.txt", Cache) gives
     * cacheDir/a.txt. With None it logs an error and returns null.
     */
    static File getFile(final String s, final StorageLocation storageLocation) {
        File file = null;
        if (s == null) {
            return null;
        }
        if (s.length() > 0 && s.charAt(0) == '/') {
            return new File(s);
        }
        switch (storageLocation) {
            case Internal:
                file = new File(getAppContext().getFilesDir(), s);
                break;
            case Cache:
                file = new File(getAppContext().getCacheDir(), s);
                break;
            case External:
                file = new File(getAppContext().getExternalFilesDir(null), s);
                break;
            case LegacyExternal:
                file = getLegacyExternalFile(s);
                break;
            case None:
                logError("Attempting to get file with storage location None.");
                break;
        }
        return file;
    }

    static boolean isLargeScreen() {
        // Large or xlarge.
        return (DataManager.requireTabActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A missing connectivity service is reported as a fatal error; otherwise the result is true
     * only if there is an active network and it is connected.
     */
    static boolean isConnected() {
        final ConnectivityManager connectivityManager = (ConnectivityManager)getAppContext().getSystemService("connectivity");
        if (connectivityManager == null) {
            showFatalError("CONNECTIVITY_SERVICE is null");
            return false;
        }
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Unlike isConnected, a missing service just gives false. The active network must be both
     * available and connected.
     */
    public static boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager)getAppContext().getSystemService("connectivity");
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Must be called before isBetaOrDebugBuild or isDebugBuild gives a meaningful answer.
     */
    static void setBuildType(final int buildType) {
        Util.buildType = buildType;
    }

    /**
     * Call with the activity that has just become visible, or with null when it goes away. A
     * dialog that is up is dismissed and its message goes back to the head of the queue, so it is
     * shown again on the next activity.
     */
    static void setVisibleActivity(final Activity visibleActivity) {
        logMessage("Activity = " + visibleActivity);
        if (Util.pendingMessage != null) {
            Util.messageQueue.add(0, Util.pendingMessage);
            Util.pendingMessage = null;
            if (currentDialog != null) {
                Util.currentDialog.dismiss();
                Util.currentDialog = null;
            }
        }
        DataManager.shared().visibleActivity = visibleActivity;
        // With null, queued messages wait until a later call passes a real activity.
        if (visibleActivity == null) {
            return;
        }
        // Sends only the head of the queue; the rest follow one by one as each dialog's buttons
        // are pressed.
        if (Util.messageQueue.size() > 0 && Util.pendingMessage == null) {
            Util.messageHandler.sendMessage(Util.messageQueue.remove(0));
        }
    }

    /**
     * Adds the caller's file, line and method from frame 3 in front of the text.
     */
    static void logMessage(final String s) {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final String s2 = ("(" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ") " + stackTrace[3].getMethodName());
        writeLog("d", "PPP", "LOG: " + s2 + ": " + s + "\n");
    }

    /**
     * Logs only the caller's location, with no message.
     */
    static void logCallerLocation() {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final String s = ("(" + stackTrace[3].getFileName() + ":" + stackTrace[3].getLineNumber() + ") " + stackTrace[3].getMethodName());
        writeLog("d", "PPP", "LOG: " + s + "\n");
    }

    public static void writeLog(final String s, final String s2, final String s3) {
        // Log output is stripped from this build; only the level is evaluated.
        s.hashCode();
    }

    /**
     * Adds the active set's protocol id when a set is loaded, so the queued dialog carries it in
     * its bundle.
     */
    static void logError(final String s) {
        final SetManager activeSet = DataManager.getActiveSet();
        Integer value = null;
        if (activeSet != null) {
            value = activeSet.getSetMetaManager().getProtocolId();
        }
        logErrorWithStack(s, value);
    }

    /**
     * The builder is created with the visible activity on the calling thread, and only the show
     * step runs on the UI thread.
     */
    static void showGooglePlayDialog(final int titleResId, final String message, final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getVisibleActivity());
        builder.setMessage(message).setTitle(titleResId).setCancelable(true).setPositiveButton("Google Play", (dialogInterface, n2) -> openLinkAndDismiss(url, dialogInterface, n2)).setNegativeButton("OK", (dialogInterface, n2) -> dismissDialog(dialogInterface, n2));
        DataManager.requireTabActivity().runOnUiThread(() -> showDialog(builder));
    }

    private static void openLinkAndDismiss(final String s, final DialogInterface dialogInterface, final int n) {
        openUrl(s);
        dialogInterface.dismiss();
    }

    private static void dismissDialog(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
    }

    /**
     * Formats the message resource with no arguments, then queues it under the given subject and
     * options.
     */
    static boolean showMessage(final int subjectResId, final int messageResId, final Integer protocolId, final boolean email, final boolean ignoreOption, final boolean b3, final boolean force) {
        return queueMessageDialog(subjectResId, formatString(messageResId), protocolId, email, ignoreOption, b3, force);
    }

    /**
     * Returns true at once when no password is needed: there is no mismatch, the user is verified,
     * the set is exempt, or it is unlocked. Otherwise it shows a dialog and returns false, and the
     * outcome is known only later in the OK handler. It also returns false with no dialog when
     * there is no active set or visible activity. Cancel does nothing.
     */
    static boolean promptPassword(final int messageResId) {
        final SetManager activeSet = DataManager.getActiveSet();
        if (activeSet == null) {
            logError("Prompting for restricted password without an active set.");
            return false;
        }
        if (!isPasswordMismatch(activeSet.getSetMetaManager())) {
            return true;
        }
        if (UserAccount.isUserVerified(activeSet.getSetMetaManager().getProtocolId())) {
            return true;
        }
        if (activeSet.isPasswordExempt() || activeSet.getSetMetaManager().isUnlocked()) {
            return true;
        }
        if (getVisibleActivity() == null) {
            return false;
        }
        final EditText passwordField = new EditText(getVisibleActivity());
        passwordField.setSingleLine();
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
        passwordField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final AlertDialog.Builder builder = new AlertDialog.Builder(getVisibleActivity());
        builder.setMessage(messageResId).setTitle(2131820859).setCancelable(true).setView(passwordField).setNegativeButton("Cancel", null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                // The hash of the typed text is stored even when it is wrong, and
                // isPasswordMismatch later compares against this stored value.
                final String enteredHash = Util.hashSha256(passwordField.getText().toString());
                activeSet.getSetMetaManager().setEnteredPasswordHash(enteredHash);
                final String passwordHash = activeSet.getSetMetaManager().getRestrictions().getPasswordHash();
                // With no new-style hash in the restrictions, it shows a toast and returns before
                // saving state.
                if (passwordHash == null) {
                    Util.showToast(Util.formatString(2131820686), Toast.LENGTH_LONG);
                    return;
                } else if (!enteredHash.equalsIgnoreCase(passwordHash)) {
                    // Each wrong entry opens a fresh dialog with a different message resource, so
                    // the prompt repeats until the user gets it right or cancels.
                    Util.promptPassword(2131820858);
                } else {
                    Util.showToast(Util.formatString(2131820860), Toast.LENGTH_LONG);
                }
                // Saves state after a wrong entry as well as a right one, so the last hash that
                // was typed is kept.
                DataManager.shared().saveState();
            }
        });
        final Dialog dialog = builder.create();
        dialog.show();
        // The window resizes for the soft keyboard so the field stays visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog has only been shown, not answered, so false means not yet granted.
        return false;
    }

    /**
     * Messages are keyed by their text: force clears any ignore mark for that text first, then an
     * ignored text returns false and nothing is queued.
     * A message is sent straight away only when the queue is empty, an activity is visible and no
     * dialog is showing; otherwise it is appended in arrival order.
     */
    static boolean queueMessageDialog(final int subjectResId, final String message, final Integer protocolId, final boolean email, final boolean ignoreOption, final boolean b3, final boolean force) {
        final DataManager shared = DataManager.shared();
        if (force) {
            shared.setMessageIgnored(message, false, false);
        }
        if (shared.isMessageIgnored(message)) {
            return false;
        }
        final Message msg = Message.obtain();
        final Bundle data = new Bundle();
        data.putString("messageString", message);
        data.putInt("subjectResId", subjectResId);
        data.putBoolean("email", email);
        data.putBoolean("ignoreOption", ignoreOption);
        // The key is left out when protocolId is null, so readers must treat a missing key as no
        // protocol.
        if (protocolId != null) {
            data.putInt("protocolId", protocolId);
        }
        msg.setData(data);
        // Message.obtain leaves what at 0, so hasMessages(0) catches a message already posted but
        // not yet handled. Such a message has not yet set pendingMessage.
        if (Util.messageQueue.size() == 0 && getVisibleActivity() != null && Util.pendingMessage == null && !Util.messageHandler.hasMessages(0)) {
            Util.messageHandler.sendMessage(msg);
        } else {
            Util.messageQueue.add(msg);
        }
        return true;
    }

    private static void showDialog(final AlertDialog.Builder builder) {
        builder.create().show();
    }

    /**
     * Gathers one pair of callbacks per call. Only the first caller, with no dialog pending,
     * builds the dialog; later calls just add their pair and return. The dialog's buttons then run
     * every gathered callback in order and clear both lists. A null decline callback is replaced
     * by one that exits the process.
     */
    static void showTermsOfService(final DialogInterface.OnClickListener acceptListener, final DialogInterface.OnClickListener declineListener) {
        final DataManager shared = DataManager.shared();
        if (Util.acceptListeners == null) {
            Util.acceptListeners = new ArrayList<>();
        }
        if (Util.declineListeners == null) {
            Util.declineListeners = new ArrayList<>();
        }
        DialogInterface.OnClickListener decline;
        if (declineListener == null) {
            decline = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    System.exit(0);
                }
            };
        } else {
            decline = declineListener;
        }
        Util.acceptListeners.add(acceptListener);
        Util.declineListeners.add(decline);
        // More than one entry means a dialog from an earlier call is still open and will run this
        // pair too.
        if (Util.acceptListeners.size() > 1) {
            return;
        }
        // With no activity to show on, every decline callback runs at once with a null dialog and
        // which = -1, and both lists are emptied.
        if (getVisibleActivity() == null) {
            for (int i = 0; i < Util.declineListeners.size(); ++i) {
                final DialogInterface.OnClickListener listener = Util.declineListeners.get(i);
                if (listener != null) {
                    listener.onClick(null, -1);
                }
            }
            Util.acceptListeners.clear();
            Util.declineListeners.clear();
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getVisibleActivity());
        final String acceptedTOSVersion = shared.acceptedTOSVersion;
        final String termsOfServiceVersion = shared.termsOfServiceVersion;
        // The body is "Effective " followed by the version, a blank line, and the terms text.
        final StringBuilder sb = new StringBuilder();
        sb.append("Effective ");
        sb.append(shared.termsOfServiceVersion);
        sb.append("\n\n");
        sb.append(shared.termsOfService);
        builder.setMessage(sb.toString()).setTitle("Terms of Service").setCancelable(false).setPositiveButton("I Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                // Records the accepted version on DataManager before the callbacks run, so they
                // already see it; nothing here saves it.
                shared.acceptedTOSVersion = termsOfServiceVersion;
                for (int i = 0; i < Util.acceptListeners.size(); ++i) {
                    final DialogInterface.OnClickListener listener = Util.acceptListeners.get(i);
                    if (listener != null) {
                        listener.onClick(dialogInterface, n);
                    }
                }
                Util.acceptListeners.clear();
                Util.declineListeners.clear();
            }
        }).setNegativeButton(acceptedTOSVersion.equals(shared.termsOfServiceVersion) ? "Cancel" : "I Don't Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                for (int i = 0; i < Util.declineListeners.size(); ++i) {
                    final DialogInterface.OnClickListener listener = Util.declineListeners.get(i);
                    if (listener != null) {
                        listener.onClick(dialogInterface, n);
                    }
                }
                Util.acceptListeners.clear();
                Util.declineListeners.clear();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // A user who already accepted this version can press accept right away.
        if (acceptedTOSVersion.equals(shared.termsOfServiceVersion)) {
            return;
        }
        // Keep the accept button disabled briefly so the terms are seen first
        final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        // The re-enable is posted on the calling thread's Looper 3000 ms (3 seconds) later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(true);
            }
        }, 3000L);
    }

    /**
     * Runs on the handler after pendingMessage has been set. If the activity went away, a copy
     * goes back to the head of the queue and pendingMessage is cleared, so setVisibleActivity will
     * resend it. The copy is needed because the Looper recycles the handled message.
     */
    private static void showQueuedMessage(final Message message) {
        final Activity visibleActivity = getVisibleActivity();
        if (visibleActivity == null) {
            Util.messageQueue.add(0, Message.obtain(message));
            pendingMessage = null;
            return;
        }
        final Bundle data = message.getData();
        final String subject = formatString(data.getInt("subjectResId"));
        final String text = data.getString("messageString");
        final boolean ignoreOption = data.getBoolean("ignoreOption");
        final boolean email = data.getBoolean("email");
        final String debugArchivePath = data.getString("debugArchivePath");
        final DataManager shared = DataManager.shared();
        // The text is marked through setMessageIgnored as soon as it is shown, with the third
        // argument true; pressing Ignore calls it again with false.
        if (ignoreOption) {
            shared.setMessageIgnored(text, true, true);
        }
        final CheckBox checkBox = new CheckBox(visibleActivity);
        checkBox.setChecked(false);
        LinearLayout linearLayout = null;
        // The attach checkbox goes into the layout only when an archive path exists; otherwise
        // setView gets null and the dialog has no extra view.
        if (debugArchivePath != null) {
            final TextView textView = new TextView(visibleActivity);
            textView.setText(2131820545);
            linearLayout = new LinearLayout(visibleActivity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.addView(checkBox);
            linearLayout.addView(textView);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(visibleActivity);
        // Not cancelable, so the queue only moves forward through one of these buttons.
        builder.setMessage(text).setTitle(subject).setCancelable(false).setView(linearLayout).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                if (debugArchivePath != null) {
                    deleteRecursive(new File(debugArchivePath), true);
                }
                dialogInterface.dismiss();
                // Each button either sends the next queued message or clears pendingMessage, which
                // lets queueMessageDialog send directly again.
                if (Util.messageQueue.size() > 0) {
                    Util.messageHandler.sendMessage(Util.messageQueue.remove(0));
                } else {
                    pendingMessage = null;
                }
            }
        });
        if (ignoreOption) {
            builder.setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    if (debugArchivePath != null) {
                        deleteRecursive(new File(debugArchivePath), true);
                    }
                    // Marks this exact text as ignored, so later queueMessageDialog calls with the
                    // same text return false unless force is set.
                    shared.setMessageIgnored(text, true, false);
                    if (Util.messageQueue.size() > 0) {
                        Util.messageHandler.sendMessage(Util.messageQueue.remove(0));
                    } else {
                        pendingMessage = null;
                    }
                    dialogInterface.dismiss();
                }
            });
        }
        if (email) {
            builder.setNegativeButton("E-Mail", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    // The archive is attached only when the box is ticked; if it is not, the file
                    // is deleted below.
                    sendEmail("support@helpdesk.example", subject, text, true, checkBox.isChecked() ? debugArchivePath : null);
                    if (Util.messageQueue.size() > 0) {
                        Util.messageHandler.sendMessage(Util.messageQueue.remove(0));
                    } else {
                        pendingMessage = null;
                    }
                    if (debugArchivePath != null && !checkBox.isChecked()) {
                        deleteRecursive(new File(debugArchivePath), true);
                    }
                    dialogInterface.dismiss();
                }
            });
        }
        // Kept so that setVisibleActivity can dismiss it when the activity changes.
        Util.currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * directory that is not empty. b picks logMessage rather than debugLog for a missing file;
     * debugLog would open a dialog in beta or debug builds. Failed deletes are not reported.
     */
    static void deleteRecursive(final File file, final boolean b) {
        if (file == null || !file.exists()) {
            if (!b) {
                debugLog("Called delete on non-existent file or directory.");
            } else {
                Util.logMessage("Called delete on non-existent file or directory.");
            }
            return;
        }
        if (file.isDirectory() && file.listFiles() != null) {
            for (final File file2 : file.listFiles()) {
                deleteRecursive(file2, b);
            }
        }
        file.delete();
    }

    /**
     * Returns 64 upper-case hex digits, or "" when SHA-256 is unavailable. The input is turned
     * into bytes with the platform default charset.
     */
    static String hashSha256(final String s) {
        final StringBuffer sb = new StringBuffer();
        MessageDigest instance;
        try {
            instance = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException ex) {
            logException(ex);
            return "";
        }
        for (final byte b : instance.digest(s.getBytes())) {
            // OR-ing 0x100 forces three hex digits, and characters 1 to 3 keep a zero-padded pair.
            // For example, byte 0x0A becomes 0x10A, which is "10a", which gives "0a".
            sb.append(Integer.toHexString((b & 0xFF) | 0x100), 1, 3);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Only files directly inside each directory are zipped, because listFilesRecursive is called
     * with false. Any directory that is missing or is not a directory aborts the whole archive.
     */
    static void zipFiles(final File zipFile, final File[] directories, final String[] extensions) throws IOException {
        final StringBuilder exclusions = new StringBuilder();
        ZipOutputStream zipOutputStream = null;
        try {
            final ArrayList<File> list = new ArrayList<File>();
            for (final File directory : directories) {
                if (!directory.exists() || !directory.isDirectory()) {
                    throw new IOException("Invalid input directory: " + directory);
                }
                list.addAll(listFilesRecursive(directory, false));
            }
            zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            for (final File file : list) {
                final String absolutePath = file.getAbsolutePath();
                boolean included = false;
                for (final String extension : extensions) {
                    // Matches anywhere in the full path, not only at the end, so a file such as
                    // notes.txt.bak is also included.
                    if (absolutePath.contains(extension)) {
                        included = true;
                    }
                }
                if (!included) {
                    exclusions.append(absolutePath);
                    exclusions.append("\n");
                }
                else {
                    // The entry name is the path with the internal files dir and its slash
                    // removed. For example, <filesDir>/sets/a.xml becomes sets/a.xml.
                    final String entryName = absolutePath.substring(getFile("", Util.StorageLocation.Internal).getAbsolutePath().length() + 1).replace('\\', '/');
                    final ZipEntry zipEntry = new ZipEntry(entryName);
                    zipEntry.setTime(file.lastModified());
                    zipOutputStream.putNextEntry(zipEntry);
                    FileCopier.copyToStream(file, zipOutputStream);
                    zipOutputStream.closeEntry();
                }
            }
            // The excluded paths, one per line, are stored as a last entry so the archive records
            // what was left out.
            zipOutputStream.putNextEntry(new ZipEntry("exclusionsList.txt"));
            zipOutputStream.write(exclusions.toString().getBytes());
            zipOutputStream.closeEntry();
            zipOutputStream.close();
        }
        catch (Exception ex) {
            // Any failure closes the stream and is rethrown as an IOException that names the zip
            // file; the partly written file is not deleted here.
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (IOException ignored) {
                    // The failure that got here is the one reported.
                }
            }
            throw new IOException("Unable to compress zip file: " + zipFile, ex);
        }
    }

    /**
     * When attachmentPath is set, the attachment is copied into the cache dir and shared through the
     * "<package>.fileprovider" authority. A missing file or a failed copy is reported in the body
     * instead.
     */
    static void sendEmail(final String address, final String subject, String body, final boolean withDebugInfo, final String attachmentPath) {
        final Intent intent = new Intent("android.intent.action.SEND");
        if (withDebugInfo) {
            // The debug block is added before any attachment notes, so those notes come after it.
            body = body + "\n\n" + buildDebugInfo();
        }
        intent.setType("message/rfc822");
        if (address != null) {
            intent.putExtra("android.intent.extra.EMAIL", new String[] { address });
        }
        if (attachmentPath != null) {
            final File file = new File(attachmentPath);
            // Needs a visible activity, and the authority must match a FileProvider declared for
            // this package.
            final String authority = getVisibleActivity().getPackageName() + ".fileprovider";
            if (!file.exists()) {
                body = body + "\n\nAttachment does not exist: " + file.getAbsolutePath();
            } else {
                try {
                    // The shared copy lives in the cache dir under the original file name, so the
                    // provider hands out a file from that dir.
                    final File copy = getFile(file.getName(), Util.StorageLocation.Cache);
                    FileCopier.copyFile(file, copy);
                    final Uri uri = FileProvider.getUriForFile(getAppContext(), authority, copy);
                    intent.putExtra("android.intent.extra.STREAM", uri);
                }
                catch (IOException ex) {
                    body = body + "\n\nIOException attaching file: " + ex.getMessage();
                }
            }
        }
        if (subject != null) {
            intent.putExtra("android.intent.extra.SUBJECT", subject);
        }
        if (body != null) {
            intent.putExtra("android.intent.extra.TEXT", body);
        }
        try {
            getVisibleActivity().startActivity(Intent.createChooser(intent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex2) {
            Toast.makeText(getAppContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null for a null or missing path, and a one-item list when the path is a file. When b
     * is false, subdirectories are skipped, so only direct children are listed; when true, their
     * files are added too.
     */
    static ArrayList listFilesRecursive(final File file, final Boolean b) {
        final ArrayList<File> list = new ArrayList<File>();
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                if (file.listFiles() != null) {
                    for (final File file2 : file.listFiles()) {
                        if (file2.isDirectory()) {
                            if (b) {
                                list.addAll(listFilesRecursive(file2, true));
                            }
                        } else {
                            list.add(file2);
                        }
                    }
                }
            } else {
                list.add(file);
            }
            return list;
        }
        return null;
    }

    /**
     * "mounted" and "mounted_ro" are the values of Environment.MEDIA_MOUNTED and
     * MEDIA_MOUNTED_READ_ONLY; both count as readable.
     */
    private static void updateExternalStorageState() {
        final String externalStorageState = Environment.getExternalStorageState();
        Util.externalStorageReadable = (externalStorageState.equals("mounted") || externalStorageState.equals("mounted_ro"));
        logMessage("External Storage = " + (Util.externalStorageReadable ? "Readable" : "Unavailable"));
    }

    /**
     * Returns null, after logging an error, when the app has no appSubdirectory string.
     */
    static String getAppSubdirectory() {
        final int identifier = getResources().getIdentifier("appSubdirectory", "string", getAppContext().getPackageName());
        if (identifier == 0) {
            Util.logError("Attempting to get app subdirectory for legacy external memory in an app that lacks the string.");
            return null;
        }
        return formatString(identifier, new Object[0]);
    }

    /**
     * Takes the last segment of the package name, or the one before it when the last is "beta".
     * For example, com.example.app.beta and com.example.app both give "app". The result is cached
     * after the first call.
     */
    static String getFlavorName() {
        if (Util.flavorName == null) {
            final String packageName = getAppContext().getPackageName();
            Util.flavorName = packageName;
            final int lastIndex = packageName.lastIndexOf('.');
            String substring = Util.flavorName.substring(lastIndex + 1);
            if (substring.equalsIgnoreCase("beta")) {
                final int lastIndex2 = Util.flavorName.lastIndexOf('.', lastIndex - 1);
                substring = Util.flavorName.substring(lastIndex2 + 1, lastIndex);
            }
            Util.flavorName = substring;
        }
        return Util.flavorName;
    }

    /**
     * getRealMetrics measures the whole display, including system bars, so the value does not
     * depend on orientation or on UI the system shows.
     */
    static int getLargerScreenDimension() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        DataManager.requireTabActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    static int getSmallerScreenDimension() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        DataManager.requireTabActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static int getDensityDpi() {
        return DataManager.requireTabActivity().getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Runs only for a logged-in app-review user whose favorites are still empty. The picks use a
     * Random seeded with the document set's id, so they repeat for the same node list. The
     * favorites are then saved and the favorites list reloaded.
     */
    public static void populateReviewFavorites(final SetManager setManager) {
        if (!UserAccount.isUserLoggedIn() || !UserAccount.isAppReview()) {
            return;
        }
        if (!setManager.getSetMetaManager().getUserSuppliedData().getFavorites().isEmpty()) {
            return;
        }
        final Random random = new Random(setManager.getDocumentSet().getId());
        final List<Node> list = new ArrayList<>(setManager.getNodes().values());
        final int size = list.size();
        // count falls between min(3,size) and min(6,size), inclusive. For example, size 10 gives 3
        // + nextInt(4), so 3–6; size 2 gives exactly 2; size 0 gives 0.
        final int count = Math.min(3, size) + random.nextInt(Math.min(6, size) - Math.min(3, size) + 1);
        for (int i = 0; i < count; ++i) {
            int nodeId;
            // Redraws until an id not yet in favorites comes up. count never exceeds size, so
            // distinct node ids are enough for this to end.
            do {
                nodeId = list.get(random.nextInt(size)).getId();
            } while (setManager.getSetMetaManager().getUserSuppliedData().getFavorites().contains(nodeId));
            setManager.getSetMetaManager().getUserSuppliedData().getFavorites().add(nodeId);
        }
        setManager.getSetMetaManager().save();
        DataManager.getFavoritesFragment().reloadFavorites();
    }

    /**
     * A new-style hash takes precedence, and the legacy hash is checked only when no new one
     * exists; with neither set the result is false. Comparisons ignore case, which matches the
     * upper-case output of hashSha256.
     */
    static boolean isPasswordMismatch(final SetMetaManager setMetaManager) {
        final String legacyHash = setMetaManager.getRestrictions().getLegacyPasswordHash();
        final String passwordHash = setMetaManager.getRestrictions().getPasswordHash();
        return (passwordHash != null) ? (!passwordHash.equalsIgnoreCase(setMetaManager.getEnteredPasswordHash())) : (legacyHash != null && !legacyHash.equalsIgnoreCase(setMetaManager.getEnteredLegacyPasswordHash()));
    }

    /**
     * Stores a copy as pendingMessage before showing it, because the Looper recycles the original
     * after handleMessage returns.
     */
    private static class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(final Message message) {
            pendingMessage = Message.obtain(message);
            showQueuedMessage(message);
        }
    }

    /**
     * Posted to only once, by the first showFatalError call.
     */
    private static class FatalErrorHandler extends Handler
    {
        @Override
        public void handleMessage(final Message message) {
            showFatalErrorDialog(message);
        }
    }

    /**
     * Selects the base directory in getFile; None makes getFile log an error and return null, and
     * chooseStorageLocation returns it when space is short.
     */
    enum StorageLocation
    {
        None, 
        Internal, 
        External, 
        LegacyExternal, 
        Cache
    }
}
