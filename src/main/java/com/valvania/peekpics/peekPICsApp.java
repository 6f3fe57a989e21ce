/*
 * Application class that starts crash reporting and keeps a static instance, the default shared
 * preferences and the current UI theme. On creation it resolves a context for the selected call
 * theme package. It then checks the SHA-1 digest of the app's signing certificates and the package
 * that installed it. The in-call service is switched on only when both checks pass; otherwise
 * startup ends with an exception.
 */
package com.valvania.peekpics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.support.v7.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.CallTheme;
import com.valvania.peekpics.helper.SysUtils;

import java.security.MessageDigest;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA shows a toast with the given text on a crash and limits the report to the listed fields.
 */
@ReportsCrashes(
        mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.alert_app_crash,
        customReportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT
        }
)
public class peekPICsApp extends MultiDexApplication {
    private static final String LOG_TAG = "HtmlTextView";

    // Set in onCreate, so getInstance returns null before the application has been created.
    private static peekPICsApp mInstance;
    private Context mContext;
    private SharedPreferences mPrefs;
    private AppTheme mTheme;

    @Override
    public final void onCreate() {
        super.onCreate();
        mInstance = this;
        mContext = this.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // getTheme falls back to DEFAULT whenever the stored value matches no theme's primary
        // color.
        getAppThemeFromSettings();
        // With readAgain false, defaults are written only if they were never set before. This runs
        // after the theme read, so on first launch the theme comes from the fallback above.
        PreferenceManager.setDefaultValues(mContext, R.xml.settings, false);
        /*
         * Resolve the context of the selected call theme package
         */
        String theme_id = mPrefs.getString("my_theme_id", getResources().getString(R.string.theme_id));
        CallTheme myTheme = CallTheme.getTheme(theme_id);
        String package_name;
        Context theme_context;
        switch(myTheme){
            case DEFAULT:
                theme_context = mContext;
                break;
            default:
                // The theme package name is this app's package plus the theme's suffix; if no such
                // package is installed, the app's own context is used.
                package_name = mContext.getPackageName() + myTheme.mPackName;
                try {
                    theme_context = mContext.createPackageContext(package_name, Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(LOG_TAG, e.getMessage() + " Failed to get a context for the package: " + package_name);
                    theme_context = mContext;
                }
                break;
        }

        // check package signer
        PackageManager pm = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        boolean sin = false; // is correct signature
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
            Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                // SHA1
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT appends a line break, so the compared constant must end with a
                // newline. A match on any one signer sets the flag.
                String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                // check signature
                if ("1aruApMiCDaB3yns9j6rkfTX4P4=\n".equals(currentSignature)) {
                    sin = true;
                }
            }
        } catch (Exception e) {
            // Any failure while reading or hashing signatures leaves the signature flag false.
            Log.e(LOG_TAG, e.getMessage() + " Failed to get a signature for the package: " + packageName);
        }
        // check installer
        boolean pi = false; // correct installer
        // getInstallerPackageName returns null for apps not installed through an installer app,
        // which leaves the installer flag false.
        String installer = pm.getInstallerPackageName(packageName);
        if (installer != null && installer.startsWith("com.android.vending")) {
            pi = true;
        }

        boolean ban = !(sin && pi);
        // The in-call service state is updated before the throw, so a failed check still switches
        // the service off.
        SysUtils.switchInCallService(mContext, !ban);
        if (ban) {
            throw new IllegalArgumentException("Wrong package");
        }
    }

    public static peekPICsApp getInstance() {
        return mInstance;
    }

    public SharedPreferences getPreferences() {
        return mPrefs;
    }

    public void getAppThemeFromSettings() {
        // The preference holds an int that getTheme compares against resolved primary colors.
        mTheme = AppTheme.getTheme(this, mPrefs.getInt("theme_ui_id", AppTheme.DEFAULT.mPrimary));
    }

    public AppTheme getAppTheme() {
        return mTheme;
    }

    public void setAppTheme(@NonNull AppTheme theme) {
        // Changes only the in-memory theme; the preference is not written.
        mTheme = theme;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // ACRA is initialized here rather than in onCreate so crashes during the rest of startup,
        // including onCreate, are reported.
        ACRA.init(this);
    }
}
