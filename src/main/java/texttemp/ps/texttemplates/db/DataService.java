/*
 * Read access to templates by id, as needed by NotificationReceiver to check that a template still
 * exists.
 */
package texttemp.ps.texttemplates.db;

import texttemp.ps.texttemplates.modelv3.Template;

public interface DataService {

    /**
     * Returns null when no template has that id.
     */
    Template getTemplate(long id);
}
