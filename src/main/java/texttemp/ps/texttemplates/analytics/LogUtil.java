/*
 * Static helpers that each send one fixed event name with no parameters to the FirebaseAnalytics
 * instance the caller passes in.
 */
package texttemp.ps.texttemplates.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs one named analytics event for each outcome on the scheduled messages screen.
 */
public class LogUtil {

    public static void templateRescheduled(FirebaseAnalytics firebaseAnalytics) {
        // A null bundle logs the event with no parameters.
        firebaseAnalytics.logEvent("template_rescheduled", null);
    }

    public static void templateRescheduleFailed(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("template_reschedule_failed", null);
    }

    public static void scheduledTemplateDeleted(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("scheduled_template_deleted", null);
    }

    public static void scheduledTemplateDeleteFailed(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("scheduled_template_delete_failed", null);
    }
}
