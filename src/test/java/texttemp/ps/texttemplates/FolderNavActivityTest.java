/*
 * Robolectric tests that drive FolderNavActivity the way a user would, through drawer items,
 * option menu ids, list taps and dialog buttons. Each test starts from the sample data written by
 * SQLiteDataService.onCreate and checks three places: the SQLite store, the notification records
 * in SharedPrefsNotificationsDB and the alarms in ShadowAlarmManager. Dialog clicks are delivered
 * through the main looper, so the helpers idle it after every click. All schedules fall in the
 * next calendar year, so the chosen times are always in the future.
 */
package texttemp.ps.texttemplates;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import texttemp.ps.texttemplates.db.SQLiteDataService;
import texttemp.ps.texttemplates.db.SharedPrefsNotificationsDB;
import texttemp.ps.texttemplates.modelv3.Template;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderNavActivityTest {

    /**
     * January of next year is always in the future, whatever the current date is.
     */
    private static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    private FolderNavActivity activity;
    private SQLiteDataService dataService;
    private SharedPrefsNotificationsDB notificationDB;
    private ShadowAlarmManager alarms;

    @Before
    public void start() throws Exception {
        // The singleton would keep the previous test's database.
        Field instance = SQLiteDataService.class.getDeclaredField("instance");
        // The shared instance is set to null before the activity is built, so getInstance creates
        // a new one on the new test application.
        instance.setAccessible(true);
        instance.set(null, null);
        // setup runs the activity through create, start and resume, so the fragment list has been
        // filled.
        activity = Robolectric.buildActivity(FolderNavActivity.class).setup().get();
        dataService = SQLiteDataService.getInstance(activity);
        notificationDB = new SharedPrefsNotificationsDB(activity);
        // Gives the recorded alarms for checking their trigger times and for firing them by hand.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private List<MenuItem> drawer() {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            items.add(menu.getItem(i));
        return items;
    }

    private MenuItem drawerItem(String title) {
        for (MenuItem item : drawer())
            if (item.getTitle().toString().equals(title))
                return item;
        // Null when the drawer has no such title, which the tests use to check that a folder is
        // gone.
        return null;
    }

    private void choose(String title) {
        activity.onNavigationItemSelected(drawerItem(title));
    }

    private MainActivityFragment mainFragment() {
        // The fragment is looked up in its container each time because choosing a drawer item may
        // replace it.
        return (MainActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainActivityFragmentContainer);
    }

    private List<String> shownTemplates() {
        ListAdapter adapter = mainFragment().getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((Template) adapter.getItem(i)).getTemplateName());
        return names;
    }

    /** Answers the date picker, then the time picker that it opens; a click is posted to the looper. */
    private void pick(int year, int month, int day, int hour, int minute) {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        // Confirming the date runs onDateSet, which opens the time picker that the next line
        // fetches.
        clickPositive();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        clickPositive();
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click listener runs only when the looper is idled, so the next dialog or toast
        // exists afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickPastTime() {
        Calendar now = Calendar.getInstance();
        // Midnight today is never after now, so schedule must refuse it; today stays pickable
        // because of the date picker's minimum.
        pick(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), 0, 0);
        assertEquals("Time has to be greater than current time", ShadowToast.getTextOfLatestToast());
    }

    private void schedule(String folder, int day) {
        choose(folder);
        // Taps the first row of the chosen folder, such as "On my way" in Family or "Running late"
        // in Work.
        mainFragment().getListView().performItemClick(null, 0, 0);
        // Month 0 is January, so the schedule lands at 10:30 on the given day of January next
        // year.
        pick(NEXT_YEAR, 0, day, 10, 30);
    }

    private RecyclerView openScheduledMessages() {
        choose("Scheduled messages");
        // Robolectric only records the started intent, so the test builds the activity from it.
        DisplayScheduledActivity scheduled = Robolectric.buildActivity(DisplayScheduledActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Idling lets the RecyclerView lay out its rows before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) scheduled.findViewById(R.id.scheduledMessagesRecyclerView);
    }

    private static void clickInRow(RecyclerView list, int buttonId) {
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the first child laid out; with several schedules the tests expect it to be the
        // earliest.
        list.getChildAt(0).findViewById(buttonId).performClick();
    }

    private static long time(int month, int day, int hour, int minute) {
        // Month is zero-based, as with Calendar.
        return new GregorianCalendar(NEXT_YEAR, month, day, hour, minute).getTimeInMillis();
    }

    @Test
    public void startListsFoldersAndKeepsSelection() {
        // Folder items sit between the fixed entries, in the order of the sample data.
        assertEquals("[All, Favourites, Work, Family, Scheduled messages, Settings]", drawer().toString());
        assertTrue(drawerItem("All").isChecked());
        choose("Family");
        // The selection lives in SharedPreferences, so a newly built activity shows Family again.
        activity = Robolectric.buildActivity(FolderNavActivity.class).setup().get();
        assertTrue(drawerItem("Family").isChecked());
        assertFalse(drawerItem("All").isChecked());
        assertEquals(Arrays.asList("On my way"), shownTemplates());
    }

    @Test
    public void choosingFolderShowsOnlyItsTemplates() {
        choose("Work");
        // Rows come in _id order, which is the order of the sample inserts.
        assertEquals(Arrays.asList("Running late", "In a meeting"), shownTemplates());
        choose("Favourites");
        assertEquals(Arrays.asList("In a meeting"), shownTemplates());
        choose("All");
        assertEquals(Arrays.asList("Running late", "In a meeting", "On my way"), shownTemplates());
    }

    @Test
    public void schedulingArmsAlarmAndStoresItOrRefusesPastTime() {
        schedule("Family", 1);
        // The alarm triggers at the exact picked minute, to the millisecond.
        assertEquals(time(0, 1, 10, 30), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("On my way", notificationDB.getNotifications().get(0).getTemplate().getTemplateName());
        // The stored body is the template's text at scheduling time.
        assertEquals("On my way home.", notificationDB.getNotifications().get(0).getBody());

        // Family is still selected, so row 0 is again "On my way".
        mainFragment().getListView().performItemClick(null, 0, 0);
        pickPastTime();
        // The refused time adds no record, so there is still one.
        assertEquals(1, notificationDB.getNotifications().size());
    }

    @Test
    public void addingAndDeletingFolderChangesDrawer() {
        shadowOf(activity).clickMenuItem(MainActivityFragment.ADD_FOLDER);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Holiday");
        clickPositive();
        assertNotNull(drawerItem("Holiday"));
        // Added folders follow the sample ones because the list is in insertion order.
        assertEquals(Arrays.asList("Work", "Family", "Holiday"), dataService.getFolderList());

        shadowOf(activity).clickMenuItem(MainActivityFragment.ADD_FOLDER);
        // The new dialog's text field is left empty, so addFolder is never called.
        clickPositive();
        assertEquals("Folder name is empty or taken", ShadowToast.getTextOfLatestToast());
        // The selection is not a user folder here, so delete is refused with a toast.
        shadowOf(activity).clickMenuItem(MainActivityFragment.DELETE_FOLDER);
        assertEquals("Choose a folder of your own to delete", ShadowToast.getTextOfLatestToast());

        choose("Work");
        shadowOf(activity).clickMenuItem(MainActivityFragment.DELETE_FOLDER);
        assertNull(drawerItem("Work"));
        // Deleting the selected folder clears the selection, which the drawer shows as All.
        assertTrue(drawerItem("All").isChecked());
        // The Work templates were deleted with their folder, leaving only the Family one.
        assertEquals(Arrays.asList("On my way"), shownTemplates());
    }

    @Test
    public void removingAnotherFolderKeepsSelection() {
        dataService.setSelectedFolder("Work");
        dataService.removeFolder("Family");
        assertEquals("Work", dataService.getSelectedFolder());
        assertEquals(Arrays.asList("Work"), dataService.getFolderList());
    }

    @Test
    public void scheduledMessagesListsNameAndTime() {
        schedule("Family", 1);
        View row = openScheduledMessages().getChildAt(0);
        assertEquals("On my way", ((TextView) row.findViewById(R.id.scheduledNameTextView)).getText().toString());
        // The expected text uses the default locale and time zone, so the check holds wherever the
        // test runs.
        String time = new SimpleDateFormat("dd MMM, yyyy - h:mm a z").format(new Date(time(0, 1, 10, 30)));
        assertEquals(time, ((TextView) row.findViewById(R.id.scheduledTimeTextView)).getText().toString());
    }

    @Test
    public void reschedulingRearmsAlarmOrRefusesPastTime() {
        schedule("Family", 1);
        RecyclerView list = openScheduledMessages();
        clickInRow(list, R.id.setScheduleTimeButton);
        pick(NEXT_YEAR, 1, 2, 9, 15);
        // Rescheduling replaces the alarm instead of adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(time(1, 2, 9, 15), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(time(1, 2, 9, 15), notificationDB.getNotifications().get(0).getSchedTime());

        clickInRow(list, R.id.setScheduleTimeButton);
        pickPastTime();
        // The refused past time leaves the stored time from the first reschedule in place.
        assertEquals(time(1, 2, 9, 15), notificationDB.getNotifications().get(0).getSchedTime());
    }

    @Test
    public void deletingCancelsAlarmAndRemovesEntry() {
        // Scheduled first, the Work template gets request code 0 and the Family one gets 1, yet
        // Family's earlier day puts it first.
        schedule("Work", 2);
        schedule("Family", 1);
        RecyclerView list = openScheduledMessages();
        clickInRow(list, R.id.deleteScheduleButton);
        // Only the Work alarm on the second of January is left.
        assertEquals(time(0, 2, 10, 30), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("Running late", notificationDB.getNotifications().get(0).getTemplate().getTemplateName());

        // With its template gone, the delete cannot build the PendingIntent and shows a toast
        // instead.
        dataService.removeFolder("Work");
        clickInRow(list, R.id.deleteScheduleButton);
        assertEquals("Could not find template in database", ShadowToast.getTextOfLatestToast());
        // The record is removed even so, and the next line confirms that code 0 is no longer
        // stored.
        assertTrue(notificationDB.getNotifications().isEmpty());
        assertFalse(notificationDB.removeNotification(0));
    }

    @Test
    public void firedAlarmShowsNotificationAndLeavesList() {
        schedule("Family", 1);
        RecyclerView list = openScheduledMessages();
        // Firing runs NotificationReceiver; idling delivers its NOTIFICATION_DISPLAYED broadcast
        // to the open list.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification title is the template name that the alarm intent carried.
        assertEquals("On my way", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        // The list emptied itself in response to the broadcast, without being reopened.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(notificationDB.getNotifications().isEmpty());
    }

    @Test
    public void settingsShowVersion() {
        choose("Settings");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The title checked here is the activity's label, which SettingsActivity itself does not
        // set.
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
        TextView version = (TextView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // The text is the app name string followed by BuildConfig.VERSION_NAME.
        assertEquals("Text Templates 5.0.3", version.getText().toString());
    }
}
