/*
 * Builds the broadcast PendingIntents that scheduled alarms fire, and handles them when they
 * arrive. getPendingIntent packs the template, the request code and the message text into an
 * intent aimed at this receiver, using the request code as the PendingIntent code. onReceive
 * unpacks them, posts a notification, deletes the matching SharedPrefsNotificationsDB record and
 * broadcasts NOTIFICATION_DISPLAYED so that an open scheduled list can refresh.
 */
package texttemp.ps.texttemplates;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import texttemp.ps.texttemplates.db.DataService;
import texttemp.ps.texttemplates.db.SharedPrefsNotificationsDB;
import texttemp.ps.texttemplates.modelv3.Template;

/**
 * Target of the alarms that DisplayScheduledFragment arms: posts the scheduled template as a
 * notification, drops its stored record and tells the scheduled messages list.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Extra keys shared by getPendingIntent and onReceive; both must use the same names.
     */
    private static final String TEMPLATE = "template";
    private static final String REQUEST_CODE = "request_code";
    private static final String TEXT = "text";
    private static final String CHANNEL_ID = "scheduled_templates";

    public static PendingIntent getPendingIntent(Context context, Template template, int requestCode, DataService dataService, int flags) {
        // Without text, the TEXT extra is null, which suits looking up or cancelling a
        // PendingIntent more than arming one.
        return getPendingIntent(context, template, requestCode, dataService, flags, null);
    }

    /**
     * Returns null when the template is no longer in dataService. Extras are not part of
     * PendingIntent matching, so the form without text finds the same PendingIntent.
     */
    public static PendingIntent getPendingIntent(Context context, Template template, int requestCode, DataService dataService, int flags, String text) {
        // A deleted template yields null rather than an intent that would carry stale data;
        // callers must check for null.
        if (dataService.getTemplate(template.getId()) == null)
            return null;
        Intent intent = new Intent(context, NotificationReceiver.class)
                .putExtra(TEMPLATE, template)
                .putExtra(REQUEST_CODE, requestCode)
                .putExtra(TEXT, text);
        // The request code separates the PendingIntents of different schedules, because intents to
        // the same receiver would otherwise match.
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Template template = (Template) intent.getSerializableExtra(TEMPLATE);
        // Defaults to 0 when the extra is missing.
        int requestCode = intent.getIntExtra(REQUEST_CODE, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating the same id again on every alarm does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Scheduled templates", NotificationManager.IMPORTANCE_DEFAULT));
        // The notification id is the request code, so alarms still pending at the same time each
        // get their own notification instead of replacing one another.
        notificationManager.notify(requestCode, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(template.getTemplateName())
                .setContentText(intent.getStringExtra(TEXT))
                .setAutoCancel(true)
                .build());
        // The record is dropped after posting, so the fired schedule leaves the stored list.
        new SharedPrefsNotificationsDB(context).removeNotification(requestCode);
        context.sendBroadcast(new Intent("texttemp.ps.texttemplates.NOTIFICATION_DISPLAYED"));
    }
}
