/*
 * Immutable value for one template: database id, display name and message text. Because it is
 * Serializable, an alarm intent can carry the whole object to NotificationReceiver.
 */
package texttemp.ps.texttemplates.modelv3;

import java.io.Serializable;

/**
 * A stored text template. Serializable so that a scheduled alarm's intent can carry it.
 */
public class Template implements Serializable {

    private final long id;
    private final String templateName;
    private final String text;

    /**
     * text is null when the template is rebuilt from a stored notification record.
     */
    public Template(long id, String templateName, String text) {
        this.id = id;
        this.templateName = templateName;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getText() {
        return text;
    }
}
