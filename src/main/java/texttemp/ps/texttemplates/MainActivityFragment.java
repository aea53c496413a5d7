/*
 * Shows the templates of the folder that SQLiteDataService has selected, and turns a tap on one
 * into a scheduled notification. The tap opens a date picker, then a time picker. The chosen
 * minute goes to schedule, which refuses times that are not in the future, picks a request code,
 * arms the alarm through DisplayScheduledFragment and only then records it in
 * SharedPrefsNotificationsDB. The options menu adds or deletes folders in SQLiteDataService and
 * reports each change to the host activity as a FolderListener.
 */
package texttemp.ps.texttemplates;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import texttemp.ps.texttemplates.db.NotificationDB;
import texttemp.ps.texttemplates.db.SQLiteDataService;
import texttemp.ps.texttemplates.db.SharedPrefsNotificationsDB;
import texttemp.ps.texttemplates.modelv3.Template;
import texttemp.ps.texttemplates.modelv3.TemplateNotification;

/**
 * The main list: the templates of the selected folder. Tapping one schedules it as a
 * notification; the options menu adds a folder or deletes the selected one.
 */
public class MainActivityFragment extends ListFragment {

    /**
     * Item ids for the options menu; the tests click them by these ids.
     */
    static final int ADD_FOLDER = 1;
    static final int DELETE_FOLDER = 2;

    private SQLiteDataService dataService;
    private ArrayAdapter<Template> adapter;

    public static MainActivityFragment getInstance() {
        return new MainActivityFragment();
    }

    /**
     * True when that minute (month zero-based, as in Calendar) is at or before now.
     */
    public static boolean lteqTime(int year, int month, int day, int hour, int minute) {
        // The calendar is built with seconds and milliseconds at zero, so the current minute
        // counts as past. For example, at 10:30:20, picking 10:30 gives 10:30:00, which is not
        // after now, so the method returns true.
        return !new GregorianCalendar(year, month, day, hour, minute).after(Calendar.getInstance());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Fetched here rather than in onActivityCreated because updateView needs it.
        dataService = SQLiteDataService.getInstance(getContext());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The row layout has two lines. The adapter's own text1 binding (the template's toString)
        // is overwritten below with the name, and text2 gets the text.
        adapter = new ArrayAdapter<Template>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTemplateName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getText());
                return view;
            }
        };
        setListAdapter(adapter);
        // Fills the list the first time; the adapter must exist before updateView is called.
        updateView();
    }

    public void updateView() {
        // ArrayAdapter notifies its list after clear and addAll, so the rows refresh. A null
        // selection loads every template, and FAVOURITES loads the favourite ones.
        adapter.clear();
        adapter.addAll(dataService.getTemplates(dataService.getSelectedFolder()));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Captured as final so the nested listeners can still use the tapped template after the
        // list changes.
        final Template template = adapter.getItem(position);
        final Calendar now = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.DialogWithTitle, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
                new TimePickerDialog(getContext(), R.style.DialogWithTitle, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Month is zero-based here, as in Calendar, and it is passed on unchanged
                        // to GregorianCalendar.
                        schedule(template, year, month, dayOfMonth, hour, minute);
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false).show();
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
        // Earlier days cannot be picked, while today stays selectable. A past time on today is
        // caught later by lteqTime in schedule.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.setTitle("Schedule Template");
        datePickerDialog.show();
    }

    /**
     * Arms the alarm under a request code that no stored notification has, then records it.
     */
    private void schedule(Template template, int year, int month, int day, int hour, int minute) {
        // Uses the same minute-level rule as lteqTime, so the current minute is refused too.
        if (lteqTime(year, month, day, hour, minute)) {
            Toast.makeText(getContext(), "Time has to be greater than current time", Toast.LENGTH_SHORT).show();
            return;
        }
        // Local time zone of the device, to the minute.
        long schedTime = new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
        NotificationDB notificationDB = new SharedPrefsNotificationsDB(getContext());
        // The new code is one more than the highest stored code, or 0 when nothing is stored. For
        // example, stored codes 0 and 3 give 4. A code frees up only when its record is removed.
        int requestCode = 0;
        for (TemplateNotification notification : notificationDB.getNotifications())
            requestCode = Math.max(requestCode, notification.getRequestCode() + 1);
        // The alarm is armed first; the record is stored only when setNotification reports
        // success, so a failed arming leaves no entry in the list.
        if (DisplayScheduledFragment.setNotification(getContext().getApplicationContext(), dataService, template, requestCode, schedTime, PendingIntent.FLAG_ONE_SHOT, template.getText())) {
            notificationDB.addNotification(template, schedTime, requestCode, template.getText());
            Toast.makeText(getContext(), "Template scheduled", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "Failed to schedule template", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, ADD_FOLDER, Menu.NONE, "Add folder");
        menu.add(Menu.NONE, DELETE_FOLDER, Menu.NONE, "Delete folder");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cast throws ClassCastException unless the host activity implements FolderListener.
        final FolderListener folderListener = (FolderListener) getActivity();
        if (item.getItemId() == ADD_FOLDER) {
            final EditText nameText = new EditText(getContext());
            new AlertDialog.Builder(getContext()).setTitle("Add folder").setView(nameText)
                    .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Trimmed, so " Work " collides with "Work" and a name of blanks
                            // counts as empty.
                            String folderName = nameText.getText().toString().trim();
                            // Short-circuit: an empty name never reaches the database, and
                            // addFolder returns false for a name that is already taken.
                            if (folderName.isEmpty() || !dataService.addFolder(folderName)) {
                                Toast.makeText(getContext(), "Folder name is empty or taken", Toast.LENGTH_SHORT).show();
                            } else {
                                folderListener.onFolderAdded(folderName);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else if (item.getItemId() == DELETE_FOLDER) {
            // "All" (null) and "Favourites" are views, not folders of the user's.
            String folderName = dataService.getSelectedFolder();
            if (folderName == null || folderName.equals(SQLiteDataService.FAVOURITES)) {
                Toast.makeText(getContext(), "Choose a folder of your own to delete", Toast.LENGTH_SHORT).show();
            } else {
                // removeFolder also deletes the folder's templates and clears the selection, so
                // the listener is told after the data is already gone.
                dataService.removeFolder(folderName);
                folderListener.onFolderRemoved(folderName);
            }
        } else {
            // Other ids, such as those added by the activity, are handled by the default path;
            // handled items return true below.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
