/*
 * Immutable record of one scheduled notification: the template, the trigger time in epoch
 * milliseconds, the request code and the message body. Identity rests only on the request code, as
 * equals and hashCode show.
 */
package texttemp.ps.texttemplates.modelv3;

/**
 * A template scheduled as a notification. The request code identifies it, so two records with
 * the same code are equal.
 */
public class TemplateNotification {

    private final Template template;
    private final long schedTime;
    private final int requestCode;
    private final String body;

    /**
     * schedTime is in milliseconds since the epoch, the unit used by
     * GregorianCalendar.getTimeInMillis and the alarms.
     */
    public TemplateNotification(Template template, long schedTime, int requestCode, String body) {
        this.template = template;
        this.schedTime = schedTime;
        this.requestCode = requestCode;
        this.body = body;
    }

    public Template getTemplate() {
        return template;
    }

    public long getSchedTime() {
        return schedTime;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getBody() {
        return body;
    }

    @Override
    public boolean equals(Object o) {
        // Template, time and body are ignored, so a rescheduled record still equals the original.
        return o instanceof TemplateNotification && ((TemplateNotification) o).requestCode == requestCode;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: records with the same code hash alike.
        return requestCode;
    }
}
