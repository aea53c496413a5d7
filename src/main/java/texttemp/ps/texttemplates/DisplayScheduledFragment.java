/*
 * Lists the scheduled template notifications held in a shared-preferences NotificationDB and lets
 * the user reschedule one through a date picker followed by a time picker, or delete it. Both
 * actions first change the alarm through the static setNotification or cancelNotification helpers,
 * which build a PendingIntent with NotificationReceiver and hand it to AlarmManager, and then
 * update the NotificationDB. After every successful change the adapter replaces its list with a
 * fresh read from the DB and rebinds all rows. The list is also re-read in onResume and whenever a
 * NOTIFICATION_DISPLAYED broadcast arrives while the fragment is started.
 */
package texttemp.ps.texttemplates;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import texttemp.ps.texttemplates.analytics.LogUtil;
import texttemp.ps.texttemplates.db.DataService;
import texttemp.ps.texttemplates.db.NotificationDB;
import texttemp.ps.texttemplates.db.SQLiteDataService;
import texttemp.ps.texttemplates.db.SharedPrefsNotificationsDB;
import texttemp.ps.texttemplates.modelv3.Template;
import texttemp.ps.texttemplates.modelv3.TemplateNotification;

public class DisplayScheduledFragment extends Fragment{

    private RecyclerView recyclerView;
    /**
     * Created in onCreateView, so it is null before the view exists; refreshUI checks for that.
     */
    private ScheduledMessagesAdapter scheduledMessagesAdapter;
    /**
     * Set in onCreate and passed to every LogUtil event raised by the row buttons.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Re-reads notifications from the DB and rebinds every row; does nothing if the view has not
     * been created yet.
     */
    private void refreshUI() {
        if (scheduledMessagesAdapter != null)
            scheduledMessagesAdapter.dataSetChanged();
    }

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts refresh the list only while
     * the fragment is started.
     */
    private BroadcastReceiver notifDisplayedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUI();
        }
    };

    public static DisplayScheduledFragment newInstance() {
        Bundle args = new Bundle();
        DisplayScheduledFragment fragment = new DisplayScheduledFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The filter matches only this exact action string, so a sender must broadcast with the
        // same action for the list to refresh.
        IntentFilter intentFilter = new IntentFilter("texttemp.ps.texttemplates.NOTIFICATION_DISPLAYED");
        getActivity().registerReceiver(notifDisplayedReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        // Undoes the registration made in onStart; Android throws IllegalArgumentException when a
        // receiver that is not registered is unregistered, so the two calls must stay paired.
        getActivity().unregisterReceiver(notifDisplayedReceiver);
        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_display_scheduled, container, false);

        recyclerView = view.findViewById(R.id.scheduledMessagesRecyclerView);
        // The adapter reads the notification list once here and again on each refresh or change.
        scheduledMessagesAdapter = new ScheduledMessagesAdapter(new SharedPrefsNotificationsDB(getContext()));
        recyclerView.setAdapter(scheduledMessagesAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }


    /**
     * Holds the name, time, reschedule and delete views of one row so that binding does not look
     * them up again.
     */
    private class ScheduledMessagesViewHolder extends RecyclerView.ViewHolder{

        TextView nameText;
        TextView timeText;
        ImageButton changeTime;
        ImageButton delete;

        public ScheduledMessagesViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater.inflate(R.layout.scheduled_messages_view, parent, false));

            nameText = itemView.findViewById(R.id.scheduledNameTextView);
            timeText = itemView.findViewById(R.id.scheduledTimeTextView);
            changeTime = itemView.findViewById(R.id.setScheduleTimeButton);
            delete = itemView.findViewById(R.id.deleteScheduleButton);
        }

        public TextView getNameText() {
            return nameText;
        }

        public void setNameText(TextView nameText) {
            this.nameText = nameText;
        }

        public TextView getTimeText() {
            return timeText;
        }

        public void setTimeText(TextView timeText) {
            this.timeText = timeText;
        }

        public ImageButton getChangeTime() {
            return changeTime;
        }

        public void setChangeTime(ImageButton changeTime) {
            this.changeTime = changeTime;
        }

        public ImageButton getDelete() {
            return delete;
        }

        public void setDelete(ImageButton delete) {
            this.delete = delete;
        }
    }

    /**
     * Keeps a list read from notificationDB; each change replaces the whole list and then calls
     * notifyDataSetChanged.
     */
    private class ScheduledMessagesAdapter extends RecyclerView.Adapter<ScheduledMessagesViewHolder>{

        /**
         * Day, short month name, year, then a 12-hour time with AM/PM marker and time-zone name.
         */
        private static final String DATE_FORMAT = "dd MMM, yyyy - h:mm a z";

        private NotificationDB notificationDB;
        private List<TemplateNotification> notifications;
        /**
         * SimpleDateFormat is not thread-safe; here it is used only in onBindViewHolder.
         */
        private final SimpleDateFormat dateFormat;
        /**
         * Used to build PendingIntents and, on delete, to check whether the template still exists.
         */
        private SQLiteDataService dataService;

        public ScheduledMessagesAdapter(NotificationDB notificationDB) {
            this.notificationDB = notificationDB;
            this.notifications = notificationDB.getNotifications();
            dateFormat = new SimpleDateFormat(DATE_FORMAT);
            dataService = SQLiteDataService.getInstance(getContext());
        }

        public void dataSetChanged() {
            this.notifications = notificationDB.getNotifications();
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ScheduledMessagesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            return new ScheduledMessagesViewHolder(LayoutInflater.from(getContext()), parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ScheduledMessagesViewHolder holder, int position) {

            // position indexes the current list, and getItemCount reads the same list, so the two
            // stay consistent.
            final TemplateNotification templateNotification = notifications.get(position);
            final Template template = templateNotification.getTemplate();

            holder.getNameText().setText(template.getTemplateName());
            // schedTime is epoch milliseconds and is formatted in the device's default time zone.
            holder.getTimeText().setText(dateFormat.format(new Date(templateNotification.getSchedTime())));

            // The request code identifies both the alarm's PendingIntent and the DB entry; it is
            // captured as final so the click listeners can use it.
            final int requestCode = templateNotification.getRequestCode();
            holder.getChangeTime().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The calendar starts at the current scheduled time, so both pickers open on
                    // that date and hour and minute.
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(templateNotification.getSchedTime()));
                    final int year = calendar.get(Calendar.YEAR);
                    final int month = calendar.get(Calendar.MONTH);
                    final int date = calendar.get(Calendar.DATE);
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.DialogWithTitle, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // The rest runs only while the picker's view is still shown.
                            if (view.isShown()) {
                                // Copies the chosen date into finals for the time listener,
                                // because the parameters shadow the outer year and month.
                                final int finalYear = year, finalMonth = month, finalDay = dayOfMonth;
                                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                int minute = calendar.get(Calendar.MINUTE);
                                TimePickerDialog timePickerDialog = new TimePickerDialog(
                                        getContext(),
                                        R.style.DialogWithTitle, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hour, int minute) {
                                        if (view.isShown()) {
                                            // When lteqTime returns true the new time is rejected
                                            // with the message in the else branch; otherwise the
                                            // rescheduling goes ahead.
                                            if (!MainActivityFragment.lteqTime(finalYear, finalMonth, finalDay, hour, minute)) {
                                                // Both the month from the picker and the month in
                                                // GregorianCalendar are zero-based, so it is passed
                                                // through unchanged; seconds are zero and the local
                                                // time zone applies.
                                                long schedTime = new GregorianCalendar(finalYear, finalMonth, finalDay, hour, minute).getTimeInMillis();
                                                // The checks short-circuit in order: the entry must
                                                // still be in the list, then the alarm must be set
                                                // again, then the DB must update; if any step fails,
                                                // the failure branch runs.
                                                if (notifications.contains(templateNotification)
                                                        && updateNotification(getContext().getApplicationContext(), dataService, template, requestCode, schedTime, templateNotification.getBody())
                                                        && notificationDB.updateNotification(template, schedTime, requestCode, templateNotification.getBody())) {
                                                    notifications = notificationDB.getNotifications();
                                                    Toast.makeText(getContext(), "Template successfully rescheduled", Toast.LENGTH_SHORT).show();
                                                    LogUtil.templateRescheduled(firebaseAnalytics);
                                                    notifyDataSetChanged();
                                                } else {
                                                    LogUtil.templateRescheduleFailed(firebaseAnalytics);
                                                    Toast.makeText(getContext(), "Failed to reschedule template", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(getContext(), "Time has to be greater than current time", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }, hour, minute, false);
                                timePickerDialog.show();
                            }
                        }
                    }, year, month, date);
                    // Days before today cannot be picked, while today stays selectable because the
                    // limit sits one second before now.
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    datePickerDialog.setTitle("Reschedule Template");
                    datePickerDialog.show();
                }
            });

            holder.getDelete().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both steps must succeed: cancelling the alarm and then removing the entry
                    // from the DB.
                    if (cancelNotification(getContext().getApplicationContext(), dataService, template, requestCode)
                            && notificationDB.removeNotification(requestCode)) {
                        notifications = notificationDB.getNotifications();
                        Toast.makeText(getContext(), "Scheduled template successfully removed", Toast.LENGTH_SHORT).show();
                        LogUtil.scheduledTemplateDeleted(firebaseAnalytics);
                        notifyDataSetChanged();
                    } else if (dataService.getTemplate(template.getId()) == null) {
                        Toast.makeText(getContext(), "Could not find template in database", Toast.LENGTH_SHORT).show();
                        notificationDB.removeNotification(requestCode);
                        notifications = notificationDB.getNotifications();
                        LogUtil.scheduledTemplateDeleted(firebaseAnalytics);
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(getContext(), "Failed to cancel scheduled template", Toast.LENGTH_SHORT).show();
                        LogUtil.scheduledTemplateDeleteFailed(firebaseAnalytics);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }
    }

    /**
     * Sets the alarm again with FLAG_ONE_SHOT; AlarmManager replaces any existing alarm whose
     * PendingIntent matches the new one.
     */
    public static boolean updateNotification(Context context, DataService dataService, Template template, int requestCode, long time, String text) {
        return setNotification(context, dataService, template, requestCode, time, PendingIntent.FLAG_ONE_SHOT, text);
    }

    /**
     * Returns false when NotificationReceiver gives no PendingIntent or when the AlarmManager
     * service is unavailable; true means only that the alarm was registered.
     */
    public static boolean setNotification(Context context, DataService dataService, Template template, int requestCode, long time, int intentFlag, String text) {
        PendingIntent pendingIntent = NotificationReceiver.getPendingIntent(context, template, requestCode, dataService, intentFlag, text);
        if (pendingIntent == null)
            return false;
        AlarmManager alarmManager = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        if (alarmManager != null) {
            // From KitKat on, set may deliver late, so setExact keeps the exact time; on earlier
            // versions set is already exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a PendingIntent for the same template and request code, so that AlarmManager can
     * match and cancel the alarm set earlier.
     */
    public static boolean cancelNotification(Context context, DataService dataService, Template template, int requestCode) {
        PendingIntent pendingIntent = NotificationReceiver.getPendingIntent(context, template, requestCode, dataService, PendingIntent.FLAG_ONE_SHOT);
        if (pendingIntent == null)
            return false;
        AlarmManager alarmManager = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            // Also cancels the PendingIntent itself, so it can no longer be sent.
            pendingIntent.cancel();
            return true;
        } else {
            return false;
        }
    }

    private boolean isToday(int Y1, int M1, int D1, int Y2, int M2, int D2) {
        return Y1 == Y2 && M1 == M2 && D1 == D2;
    }
}
