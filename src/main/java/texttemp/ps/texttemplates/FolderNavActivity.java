/*
 * Hosts the main template fragment under a navigation drawer whose menu lists "All", "Favourites"
 * and one item for each folder from SQLiteDataService. Menu item ids are given out one after
 * another starting at 100 and recorded by title in idMap, so a folder's item can be found later;
 * curId always holds the next free id. Choosing a folder stores it as the selected folder in the
 * data service and tells the fragment to refresh, while the scheduled-messages and settings items
 * start other activities. The FolderListener callbacks keep the menu in step as folders are added
 * or removed.
 */
package texttemp.ps.texttemplates;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.List;

import texttemp.ps.texttemplates.db.SQLiteDataService;

public class FolderNavActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, FolderListener {

    /**
     * Menu title for the item that shows every template; choosing it stores null as the selected
     * folder.
     */
    private static final String ALL_TEMPLATES = "All";
    public static final String ALL_FOLDER_TAG = "All";

    /**
     * Lets onCreate find the fragment already restored after recreation instead of adding a second
     * one.
     */
    private static final String FRAG_TAG = "textwh.ttfw.com.texttemplatesforwhatsapp_FRAG_MAIN_TAG";

    private SQLiteDataService dataService;
    private List<String> folderList;
    private Menu menu;
    /**
     * Maps menu titles to item ids; a repeated folder name overwrites the earlier id.
     */
    private HashMap<String, Integer> idMap;
    private int curId;
    private static final String CUR_ID = "cur_id";
    private static final String ID_MAP = "id_map";
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here, but loadMenuItems below resets curId to 100 and puts every entry into
            // idMap again.
            idMap = (HashMap<String, Integer>) savedInstanceState.getSerializable(ID_MAP);
            curId = savedInstanceState.getInt(CUR_ID, 100);
        } else {
            idMap = new HashMap<String, Integer>();
        }
        setContentView(R.layout.activity_folder_nav);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();
        loadMenuItems();

        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.app_name)  + "</font>"));

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragment = fragmentManager.findFragmentByTag(FRAG_TAG);
        // The fragment is added only on first creation; after recreation the FragmentManager has
        // already restored it under FRAG_TAG.
        if (fragment == null) {
            fragment = MainActivityFragment.getInstance();
            fragmentManager.beginTransaction().add(R.id.mainActivityFragmentContainer, fragment, FRAG_TAG).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ID_MAP, idMap);
        outState.putInt(CUR_ID, curId);
    }

    /**
     * Example: with folders "Work" and "Home", All gets id 100, Favourites 101, Work 102 and Home
     * 103, and curId ends at 104.
     */
    private void loadMenuItems() {
        dataService = SQLiteDataService.getInstance(this);
        folderList = dataService.getFolderList();
        String curFolder = dataService.getSelectedFolder();
        curId = 100;
        // "All" is checked when no folder is selected, which the data service reports as null.
        menu.add(R.id.templateGroup, curId, 0, ALL_TEMPLATES).setCheckable(true).setChecked(curFolder == null);
        idMap.put(ALL_TEMPLATES, curId);
        curId++;
        menu.add(R.id.templateGroup, curId, 0, "Favourites").setCheckable(true).setChecked("Favourites".equals(curFolder));
        idMap.put("Favourites", curId);
        curId++;
        // Only the item whose title equals the stored selection is checked.
        for (String s : folderList) {
            MenuItem menuItem = menu.add(R.id.templateGroup, curId, 0, s).setCheckable(true);
            idMap.put(s, curId);
            curId++;
            if (curFolder != null && s.equals(curFolder))
                menuItem.setChecked(true);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.scheduledMessagesMenuItem) {
            startActivity(new Intent(this, DisplayScheduledActivity.class));
        } else if (id == R.id.settingsMenuItem) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // The item title is taken as the folder name, so a folder whose title equals
            // ALL_TEMPLATES is stored as null.
            String folderName = item.getTitle().toString();
            if (folderName.equals(ALL_TEMPLATES))
                dataService.setSelectedFolder(null);
            else
                dataService.setSelectedFolder(folderName);

            updateFragment();

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    public void updateFragment() {
        // Only a MainActivityFragment can refresh; any other fragment is left as it is.
        if (fragment instanceof MainActivityFragment) {
            MainActivityFragment mainActivityFragment = (MainActivityFragment) fragment;
            mainActivityFragment.updateView();
        }
    }

    @Override
    public void onFolderAdded(String folderName) {
        if (folderName != null) {
            // Takes the next free id, so it does not clash with the items added by loadMenuItems.
            menu.add(R.id.templateGroup, curId, 0, folderName).setCheckable(true);
            idMap.put(folderName, curId);
            curId++;
        }
    }

    @Override
    public void onFolderRemoved(String folderName) {
        if (folderName != null) {
            // Precondition: folderName must be in idMap, because unboxing a missing entry throws
            // NullPointerException.
            int itemResId = idMap.get(folderName);
            menu.removeItem(itemResId);
            updateSelection();
            updateFragment();
        }
    }

    /**
     * Checks the menu item for the folder the data service now reports as selected, falling back
     * to "All" when that is null; ids or items that are not found are skipped.
     */
    private void updateSelection() {
        String curFolder = dataService.getSelectedFolder();
        Integer itemResId;
        if (curFolder == null) {
            itemResId = idMap.get(ALL_TEMPLATES);
        } else {
            itemResId = idMap.get(curFolder);
        }
        if (itemResId != null) {
            MenuItem toSelect = menu.findItem(itemResId);
            if (toSelect != null) {
                toSelect.setChecked(true);
            }
        }
    }
}
