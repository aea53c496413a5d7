/*
 * Callback that the activity hosting MainActivityFragment must implement; both calls arrive after
 * SQLiteDataService has already changed the folders table.
 */
package texttemp.ps.texttemplates;

/**
 * Told by the main screen when it has stored a new folder or removed one.
 */
public interface FolderListener {

    void onFolderAdded(String folderName);

    void onFolderRemoved(String folderName);
}
