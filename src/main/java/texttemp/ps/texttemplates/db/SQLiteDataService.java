/*
 * Stores folders and templates in an SQLite file created with sample rows and reached through one
 * shared instance. Templates refer to their folder by name, with no foreign key, so removeFolder
 * deletes them itself. The selected folder is a SharedPreferences string that getTemplates turns
 * into a query: null selects all templates, FAVOURITES selects the rows flagged favourite, and any
 * other name selects that folder's rows. Every query orders by row id, so lists keep insertion
 * order.
 */
package texttemp.ps.texttemplates.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import texttemp.ps.texttemplates.modelv3.Template;

/**
 * Folders and templates in an SQLite database, one instance on the application context. The
 * selected folder is kept in SharedPreferences: null stands for all templates, FAVOURITES for the
 * favourite ones.
 */
public class SQLiteDataService extends SQLiteOpenHelper implements DataService {

    public static final String FAVOURITES = "Favourites";
    private static final String SELECTED_FOLDER = "selected_folder";

    /**
     * Created lazily on the application context, so holding it never keeps an activity alive.
     */
    private static SQLiteDataService instance;
    private final SharedPreferences preferences;

    private SQLiteDataService(Context context) {
        super(context, "templates.db", null, 1);
        preferences = context.getSharedPreferences("data_service", Context.MODE_PRIVATE);
    }

    /**
     * synchronized, so two threads cannot each create an instance on first use.
     */
    public static synchronized SQLiteDataService getInstance(Context context) {
        if (instance == null)
            instance = new SQLiteDataService(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The name is the primary key, so inserting a duplicate name fails and addFolder then
        // returns false.
        db.execSQL("CREATE TABLE folders (name TEXT PRIMARY KEY)");
        // favourite is stored as 0 or 1; folder holds a folder name as plain text.
        db.execSQL("CREATE TABLE templates (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, text TEXT, folder TEXT, favourite INTEGER)");
        // A few samples, so that a first start shows something.
        db.execSQL("INSERT INTO folders (name) VALUES (?), (?)", new Object[]{"Work", "Family"});
        // Loaded in _id order, so the "All" view lists the Work rows first and then "On my way".
        db.execSQL("INSERT INTO templates (name, text, folder, favourite) VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)", new Object[]{
                "Running late", "Running late, I will be there in 10 minutes.", "Work", 0,
                "In a meeting", "In a meeting, I will call you back.", "Work", 1,
                "On my way", "On my way home.", "Family", 0});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The user folders, in the order they were added.
     */
    public List<String> getFolderList() {
        List<String> folders = new ArrayList<>();
        // For a table with a TEXT primary key, rowid still exists and grows with each insert, so
        // this gives insertion order: "Work", "Family", then any added folder.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name FROM folders ORDER BY rowid", null);
        while (cursor.moveToNext())
            folders.add(cursor.getString(0));
        cursor.close();
        return folders;
    }

    public String getSelectedFolder() {
        // Null when nothing has been stored, which the app treats as the "All" view.
        return preferences.getString(SELECTED_FOLDER, null);
    }

    public void setSelectedFolder(String folder) {
        // Putting null removes the key, so a later read gets the null default again.
        preferences.edit().putString(SELECTED_FOLDER, folder).apply();
    }

    @Override
    public Template getTemplate(long id) {
        List<Template> templates = queryTemplates("_id = ?", String.valueOf(id));
        // _id is unique, so the list holds at most one row.
        return templates.isEmpty() ? null : templates.get(0);
    }

    public List<Template> getTemplates(String folder) {
        // Three cases, checked in order: null gives every row, FAVOURITES gives the flagged rows
        // in any folder, and any other value gives an exact folder-name match.
        if (folder == null)
            return queryTemplates(null);
        if (FAVOURITES.equals(folder))
            return queryTemplates("favourite = 1");
        return queryTemplates("folder = ?", folder);
    }

    private List<Template> queryTemplates(String selection, String... selectionArgs) {
        List<Template> templates = new ArrayList<>();
        // Only _id, name and text are read; folder and favourite stay in the database and are not
        // loaded into Template.
        Cursor cursor = getReadableDatabase().query("templates", new String[]{"_id", "name", "text"}, selection, selectionArgs, null, null, "_id");
        while (cursor.moveToNext())
            templates.add(new Template(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
        cursor.close();
        return templates;
    }

    /**
     * Returns false when a folder of that name exists already.
     */
    public boolean addFolder(String folder) {
        ContentValues values = new ContentValues();
        values.put("name", folder);
        // insert returns -1 on failure, here the primary-key clash on a taken name.
        return getWritableDatabase().insert("folders", null, values) != -1;
    }

    /**
     * Deletes the folder with its templates, clearing the selection first when it was selected.
     */
    public void removeFolder(String folder) {
        // The selection is cleared before the deletes, so a later getSelectedFolder never names a
        // folder that no longer exists.
        if (folder.equals(getSelectedFolder()))
            setSelectedFolder(null);
        // Templates are deleted first, then the folder; with no foreign key nothing else removes
        // them.
        getWritableDatabase().delete("templates", "folder = ?", new String[]{folder});
        getWritableDatabase().delete("folders", "name = ?", new String[]{folder});
    }
}
