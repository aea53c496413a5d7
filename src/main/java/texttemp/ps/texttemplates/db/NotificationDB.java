/*
 * Storage for scheduled notifications keyed by request code, so update and remove address a record
 * only through that code.
 */
package texttemp.ps.texttemplates.db;

import java.util.List;

import texttemp.ps.texttemplates.modelv3.Template;
import texttemp.ps.texttemplates.modelv3.TemplateNotification;

public interface NotificationDB {

    /**
     * The scheduled notifications, earliest first.
     */
    List<TemplateNotification> getNotifications();

    /**
     * In SharedPrefsNotificationsDB, adding with an existing request code replaces that record.
     */
    void addNotification(Template template, long schedTime, int requestCode, String body);

    /**
     * Returns false when no notification has that request code.
     */
    boolean updateNotification(Template template, long schedTime, int requestCode, String body);

    /**
     * Returns false when no notification has that request code.
     */
    boolean removeNotification(int requestCode);
}
