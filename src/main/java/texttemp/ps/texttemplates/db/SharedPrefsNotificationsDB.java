/*
 * Keeps the scheduled notifications in their own SharedPreferences file. The key is the request
 * code in decimal, and the value is a JSON string with id, name, time and body. Each instance
 * opens the same named file, so one created in NotificationReceiver sees what MainActivityFragment
 * stored. Reading rebuilds every record, sorts by time and throws IllegalStateException when a
 * stored value is not the expected JSON.
 */
package texttemp.ps.texttemplates.db;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import texttemp.ps.texttemplates.modelv3.Template;
import texttemp.ps.texttemplates.modelv3.TemplateNotification;

/**
 * Scheduled notifications in SharedPreferences: one entry per request code, holding the
 * template's id and name, the time and the body as a JSON object.
 */
public class SharedPrefsNotificationsDB implements NotificationDB {

    private final SharedPreferences preferences;

    public SharedPrefsNotificationsDB(Context context) {
        preferences = context.getSharedPreferences("scheduled_notifications", Context.MODE_PRIVATE);
    }

    @Override
    public List<TemplateNotification> getNotifications() {
        List<TemplateNotification> notifications = new ArrayList<>();
        try {
            // getAll has no order, so the records are sorted below. Every value is assumed to be a
            // String written by addNotification.
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                JSONObject json = new JSONObject((String) entry.getValue());
                // The stored JSON has no template text, so the rebuilt Template has null text; the
                // message travels as the body instead.
                Template template = new Template(json.getLong("id"), json.getString("name"), null);
                notifications.add(new TemplateNotification(template, json.getLong("time"), Integer.parseInt(entry.getKey()), json.getString("body")));
            }
        } catch (JSONException e) {
            // JSONException is checked; wrapping it makes a malformed entry fail loudly at the
            // caller.
            throw new IllegalStateException(e);
        }
        Collections.sort(notifications, new Comparator<TemplateNotification>() {
            @Override
            public int compare(TemplateNotification a, TemplateNotification b) {
                // Long.compare avoids the overflow that subtracting two millisecond times could
                // cause; equal times keep no defined order.
                return Long.compare(a.getSchedTime(), b.getSchedTime());
            }
        });
        return notifications;
    }

    @Override
    public void addNotification(Template template, long schedTime, int requestCode, String body) {
        try {
            JSONObject json = new JSONObject().put("id", template.getId()).put("name", template.getTemplateName())
                    .put("time", schedTime).put("body", body);
            // apply writes to disk later, but the in-memory preferences change at once, so an
            // immediate getNotifications sees the record.
            preferences.edit().putString(String.valueOf(requestCode), json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean updateNotification(Template template, long schedTime, int requestCode, String body) {
        // Without this check, an update would quietly create a record for an unknown code.
        if (!preferences.contains(String.valueOf(requestCode)))
            return false;
        addNotification(template, schedTime, requestCode, body);
        return true;
    }

    @Override
    public boolean removeNotification(int requestCode) {
        if (!preferences.contains(String.valueOf(requestCode)))
            return false;
        // The contains check above gives removeNotification its false result for an unknown code;
        // deleting an absent key would otherwise succeed silently.
        preferences.edit().remove(String.valueOf(requestCode)).apply();
        return true;
    }
}
