/*
 * Static helpers: support-mail and report-sharing intents built from string resources, a
 * plain-text fault report, forced English localization, date formatting and package metadata
 * lookups. sendFeedback reads the stored account from TinyDB and adds getApplicationVersion to its
 * body. shareReport looks up the motorcycle name in PreferencesManager, and both report helpers
 * stamp their text through getFormattedDate.
 */
package tools.powersports.motorscan.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import tools.powersports.motorscan.R;
import tools.powersports.motorscan.adapter.ErrorItem;
import tools.powersports.motorscan.adapter.MotoItem;

public class Utils {

    /**
     * Tests only the lowest bit, so negatives work too: -4 gives true and -3 gives false.
     */
    public static boolean isEven(int value){
        return ((value & 1) == 0);
    }

    public static void sendFeedback(Context context) {
        String[] mSendTo = {context.getResources().getString(R.string.email_support)};
        String appVersion = getApplicationVersion(context);
        String acc_email;
        // A fixed model string, not read from the running device.
        String deviceModelName = "HD-4";

        TinyDB tinyDB = TinyDB.getInstance(context);

        // An empty stored session ID is treated as signed out, so the mail carries a blank account
        // email.
        if (tinyDB.getString("Motorscan.sessionID").equals("")){
            acc_email = "";
        }else {
            acc_email = tinyDB.getString("Motorscan.email");
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.support_email_subject));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, mSendTo);
        sendIntent.putExtra(Intent.EXTRA_TITLE, context.getResources().getString(R.string.support_email_title));
        // Body layout: the main text and a blank line, then one line each for app version, account
        // email and device, a blank line, the OS header and a trailing blank line, all separated
        // by CRLF.
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.support_email_body_text_main)+
                "\r\n\r\n"+
                context.getResources().getString(R.string.support_email_body_text_app_version)+" "+appVersion+"\r\n"+
                context.getResources().getString(R.string.support_email_body_text_acc_email)+" "+acc_email+"\r\n"+
                context.getResources().getString(R.string.support_email_body_text_device)+" "+ deviceModelName +
                "\r\n\r\n" +
                context.getResources().getString(R.string.support_email_body_text_system_os) +
                "\r\n\r\n"
         );

        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser lets the user pick the mail app instead of a default one.
        context.startActivity(Intent.createChooser(sendIntent, "Send Email"));
    }

    public static void shareReport(Context context, long date, String vin, String system, String report) {
        String[] mSendTo = {context.getResources().getString(R.string.email_support)};
        String dateString = getFormattedDate(date);

        String name = "";
        PreferencesManager prefs = PreferencesManager.getInstance();
        MotoItem moto = prefs.GetMoto(vin);
        // Without a stored motorcycle for this VIN the prefix stays empty, otherwise it ends with
        // a space. For example, name Bike, VIN V1 and system ABS give the subject Bike V1: ABS -
        // <subject text> <date>.
        if (moto != null) {
            name = moto.getName() + ' ';
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        name + vin + ": " +
                        system + " - "+
                        context.getResources().getString(R.string.share_report_subject) + " " +
                        dateString);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, mSendTo);
        sendIntent.putExtra(Intent.EXTRA_TEXT, report);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike sendFeedback, the intent is started directly without a chooser.
        context.startActivity(sendIntent);
    }

    /**
     * Each fault becomes a six-line CRLF block: date, system, code, description, status, then a
     * blank line. An empty list yields an empty string. Code, description and status follow their
     * headers with no added space.
     */
    public static String convertFaultReportToText(Context context, long date, String system, List<ErrorItem> faultList){
        String dateString = getFormattedDate(date);
        String faultReport = "";

        for(ErrorItem e : faultList){
            faultReport += context.getResources().getString(R.string.share_report_header_date)+" "+dateString+"\r\n";
            faultReport += context.getResources().getString(R.string.share_report_header_system)+" "+system+"\r\n";
            faultReport += context.getResources().getString(R.string.share_report_header_fault_code)+e.mId+"\r\n";
            faultReport += context.getResources().getString(R.string.share_report_header_description)+e.mText+"\r\n";
            faultReport += context.getResources().getString(R.string.share_report_header_status)+e.mState+"\r\n";
            faultReport += "\r\n";
        }
        return faultReport;
    }

    public static void setDefaultLocalization(Context context){
        // Sets English both as the JVM default locale and in the resource configuration, so later
        // resource lookups through this context resolve English strings.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static String getFormattedDate(long date){
        // The no-argument formatter uses the default pattern of the default locale, and format
        // treats the long as epoch milliseconds. A new instance per call means no SimpleDateFormat
        // is shared between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        return simpleDateFormat.format(date);
    }

    public static String getApplicationVersion(Context context){
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Returned unchanged if the package lookup throws.
        String versionName = "not available";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Falls back to Unknown when the lookup failed and applicationInfo stayed null.
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
    }



}
