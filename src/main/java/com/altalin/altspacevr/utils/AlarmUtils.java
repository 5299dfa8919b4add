package com.altalin.altspacevr.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.apache.pig.impl.util.ObjectSerializer;
import com.altalin.altspacevr.AlarmReceiver;
import com.altalin.altspacevr.R;
import com.altalin.altspacevr.activities.MainActivity;
import com.altalin.altspacevr.vo.EventVo;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmUtils {
	/**
	 * SharedPreferences file holding the alarm counter and the serialized alarmIds and alarmEvents
	 * lists.
	 */
	private static String KEY_ALARMS ="AltSpaceVR.alarms";

	/**
	 * sets an alarm for selected event
	 */
	public static void setAlarm(EventVo event, Context context) {
		// Incremented first, so it stays the last index of the two lists.
		MainActivity.alarmCounter++;

		// Stays at the current time if start_time cannot be parsed, so such an alarm is scheduled
		// for now.
		Date parsedDate = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
		try {
			parsedDate = f.parse(event.start_time);
		} catch (ParseException e) {
			Log.e("TAG", "setupViews");
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(parsedDate);
		long timeOfEventInMillis = cal.getTimeInMillis();
		Log.d("TAG", "time of event in millis: " + timeOfEventInMillis);

		//build the intent and alarm
		Notification notification = buildNotification(event.name, context);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(context, AlarmReceiver.class);
		// notification-id and the request code are the event id, which also travels as alarm-id.
		notificationIntent.putExtra("notification-id", (int) event.event_id);
		notificationIntent.putExtra("alarm-id", event.event_id);
		notificationIntent.putExtra("notification", notification);
		notificationIntent.putExtra("notification-text", event.name);

		//unique id to keep extras from being overridden for the pending intent
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) event.event_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// A repeat call for an event_id already in the list schedules nothing and stores nothing.
		if (!MainActivity.alarmIds.contains("" + event.event_id)) {
			//add alarm id to list
			addAlarm(notificationIntent, event, context);
			alarm.set(AlarmManager.RTC_WAKEUP, timeOfEventInMillis, pendingIntent);
		}
	}

	/**
	 * adds an alarm to the list
	 */
	public static void addAlarm(Intent notificationIntent, EventVo event, Context context) {
		// alarmIds and alarmEvents are parallel lists: index i of each describes the same alarm,
		// so they must always change together.
		MainActivity.alarmIds.add("" + notificationIntent.getLongExtra("alarm-id", -1L));
		MainActivity.alarmEvents.add(event);
		//save new alarm list to prefs
		updatePrefs(context);
	}

	/**
	 * remove an alarm from list
	 */
	public static void removeAlarm(long eventId, Context context) {
		Log.d("TAG", "remove alarm with event id: " + eventId);
		// Position in the parallel lists; -1 means no alarm is recorded for this event id.
		int alarmPosition = MainActivity.alarmIds.indexOf("" + eventId);
		if (alarmPosition == -1) {
			Log.d("TAG", "alarm was already removed");
		}
		else {
			//remove the alarm
			Log.d("TAG", "remove alarm: " + alarmPosition + " number of alarms? " + MainActivity.alarmIds.size());
			Notification notification = buildNotification(MainActivity.alarmEvents.get(alarmPosition).name + " is starting!", context);
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent notificationIntent = new Intent(context, AlarmReceiver.class);
			notificationIntent.putExtra("notification-id", (int) eventId);
			notificationIntent.putExtra("alarm-id", MainActivity.alarmIds.get(alarmPosition));
			notificationIntent.putExtra("notification-text", MainActivity.alarmEvents.get(alarmPosition).name + " is starting!");
			notificationIntent.putExtra("notification", notification);

			//unique id to keep extras from being overridden for the pending intent
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) eventId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// AlarmManager.cancel matches on the request code and the intent's target; extras take
			// no part in the match.
			alarm.cancel(pendingIntent);
			// Counter and both lists change together and are then persisted, so the prefs mirror
			// the in-memory state.
			MainActivity.alarmCounter--;
			//remove alarm id from list
			MainActivity.alarmIds.remove(alarmPosition);
			// Removed at the same index as alarmIds to keep the two lists parallel.
			MainActivity.alarmEvents.remove(alarmPosition);
			//save new alarm list to prefs
			updatePrefs(context);
		}
	}

	/**
	 * update the prefs
	 */
	public static void updatePrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KEY_ALARMS, Context.MODE_APPEND);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ALARMCOUNTER", MainActivity.alarmCounter);
		// If serialization throws, the counter is still committed while the stored lists keep
		// their previous values.
		try {
			editor.putString("ALARMIDS", ObjectSerializer.serialize(MainActivity.alarmIds));
			editor.putString("ALARMEVENTS", ObjectSerializer.serialize(MainActivity.alarmEvents));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// commit writes synchronously; its success result is ignored.
		editor.commit();
	}

	/**
	 * build the notification for the alarm
	 */
	public static Notification buildNotification(String text, Context activity) {
		Notification.Builder builder = new Notification.Builder(activity);
		// The same text is used as both title and body.
		builder.setContentTitle(text);
		builder.setContentText(text);
		builder.setSmallIcon(R.drawable.ic_altvr_logo);
		return builder.build();
	}

	/**
	 * return true if event has started
	 */
	public static boolean hasStarted(EventVo event) {
		Date parsedDate = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
		try {
			parsedDate = f.parse(event.start_time);
		} catch (ParseException e) {
			Log.e("TAG", "setupViews");
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(parsedDate);
		boolean has_started = false;
		Calendar now = Calendar.getInstance();
		// before is strict, so an event starting at exactly this millisecond counts as not
		// started.
		if ((cal.before(now))) {
			has_started = true;
			Log.d("TAG", "already started");
		} else {
			Log.d("TAG", "not started");
		}
		return has_started;
	}
}
