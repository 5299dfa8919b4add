/*
 * Keeps two SQLite tables, both keyed by a call id: received calls stored as Gson JSON of CallVo,
 * and invitee names stored as a JSON object holding an "inviteesList" array. Writes follow a
 * read-then-update-or-insert pattern, and reading active calls filters rows by parsing each call's
 * end time against the clock. The static helpers join names into text such as "A, B and C". Any
 * change of DATABASE_VERSION drops both tables, so stored calls and invitees are lost on upgrade.
 */
package com.altalin.altspacevr.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.altalin.altspacevr.vo.CallVo;
import com.altalin.altspacevr.vo.Contact;
import com.altalin.altspacevr.vo.UserVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database utility to store invitees and received calls
 */
public class DatabaseUtils extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "invitations";
    private static final String TABLE_INVITEES = "invitees";
    private static final String TABLE_RECEIVED_CALLS = "received_calls";
    private static final String KEY_CALL_ID = "id";
    private static final String KEY_CALL_NAME = "name";
    private static final String KEY_RECEIVED_CALL = "received_call";
    private static final String KEY_CALL_INVITEES = "call_invitees";
    /**
     * Field initialisers run after the super constructor, so the database is opened, and onCreate
     * or onUpgrade run, as soon as the helper is constructed rather than on the first query.
     */
    SQLiteDatabase mDb = this.getWritableDatabase();

    public DatabaseUtils(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key allows one row per call id in each table, which is why the writers check
        // for an existing row before choosing insert or update.
        String CREATE_INVITEES_TABLE = "CREATE TABLE " + TABLE_INVITEES + "(" + KEY_CALL_ID + " STRING PRIMARY KEY," + KEY_CALL_NAME + " TEXT," + KEY_CALL_INVITEES + " TEXT" + ")";
        String CREATE_RECEIVED_CALLS_TABLE = "CREATE TABLE " + TABLE_RECEIVED_CALLS + "(" + KEY_CALL_ID + " STRING PRIMARY KEY," + KEY_RECEIVED_CALL + " TEXT" + ")";
        db.execSQL(CREATE_INVITEES_TABLE);
        db.execSQL(CREATE_RECEIVED_CALLS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVITEES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECEIVED_CALLS);

        // Create tables again
        onCreate(db);
    }

    /**
     * Returns null when no row has this id; otherwise the first row's JSON is deserialised into a
     * CallVo.
     */
    public CallVo getCallForCallId(String callId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Gson gson = new Gson();
        CallVo ret = null;
        //TODO - can this be a join for performance reasons
        Cursor cursor = db.query(TABLE_RECEIVED_CALLS, new String[]{KEY_RECEIVED_CALL}, KEY_CALL_ID + "=?",
                new String[]{String.valueOf(callId)}, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ret = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_RECEIVED_CALL)), CallVo.class);
        }
        cursor.close();
        return ret;
    }

    /**
     * Every stored call is deserialised, and only those whose end_time is now or later are
     * returned, so expired calls stay in the table but are filtered out here.
     */
    public ArrayList<CallVo> getAllReceivedActiveCalls() {
        ArrayList<CallVo> ret = new ArrayList<>();
        Gson gson = new Gson();

        SQLiteDatabase db = this.getReadableDatabase();
        String selectAllQuery = "select * from " + TABLE_RECEIVED_CALLS;
        Cursor cursor = db.rawQuery(selectAllQuery, null);

        if(cursor != null & cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {
                do {
                    CallVo call = gson.fromJson(cursor.getString(cursor.getColumnIndex(KEY_RECEIVED_CALL)), CallVo.class);
                    // An end time that cannot be parsed makes isActive return false, so that call
                    // is left out.
                    if(isActive(call.end_time)) {
                        ret.add(call);
                    }
                } while(cursor.moveToNext());
            }
        }
        cursor.close();
        return ret;
    }

    /**
     * Upsert keyed by hangout_id: the whole call JSON replaces the stored one. The existence check
     * is a separate query before the write.
     */
    public void storeOrUpdateReceivedCall(CallVo call) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CALL_ID, call.hangout_id);
        Gson gson = new Gson();
        String callJson = gson.toJson(call);
        values.put(KEY_RECEIVED_CALL, callJson);
        // update existing
        if (getCallForCallId(call.hangout_id) != null) {
            db.update(TABLE_RECEIVED_CALLS, values, KEY_CALL_ID + " = ?",
                    new String[]{String.valueOf(call.hangout_id)});
        } else {
            //new call
            db.insert(TABLE_RECEIVED_CALLS, null, values);
        }
    }

    /**
     * get list of invitee names for a callId, or null if none are stored
     */
    public ArrayList<String> getInviteesForCallId(String callId) {
        // Returns null only when no row exists. If the stored JSON fails to parse, the names read
        // before the failure are returned.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_INVITEES, new String[]{KEY_CALL_INVITEES}, KEY_CALL_ID + "=?",
                new String[]{String.valueOf(callId)}, null, null, null, null);
        ArrayList<String> ret = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ret = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(cursor.getString(0));
                JSONArray jsonArray = jsonObject.optJSONArray("inviteesList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    ret.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return ret;
    }

    /**
     * add or update a set of invitees for a call, appending the given display names to any already stored.
     *
     * @param callId           the id of the call to store invitees of
     * @param inviteesDisplayNames the display names of the invitees to add
     */
    public void addOrUpdateInvitees(String callId, ArrayList<String> inviteesDisplayNames) {
        // New names are appended to the stored ones and duplicates are kept: stored [A] plus [B,
        // A] becomes [A, B, A]. A non-null result from getInviteesForCallId is what selects update
        // over insert.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CALL_ID, callId);
        boolean update = false;
        ArrayList<String> callInvitees = getInviteesForCallId(callId);
        if (callInvitees != null) {
            // todo: consider dupe invitees ???
            callInvitees.addAll(inviteesDisplayNames);
            update = true;
        } else {
            callInvitees = new ArrayList<>();
            callInvitees.addAll(inviteesDisplayNames);
        }
        JSONObject json = new JSONObject();
        try {
            // The stored shape {"inviteesList": [...]} must match the key getInviteesForCallId
            // reads back.
            json.put("inviteesList", new JSONArray(callInvitees));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put(KEY_CALL_INVITEES, json.toString());

        // update existing invitees
        if (update) {
            db.update(TABLE_INVITEES, values, KEY_CALL_ID + " = ?",
                    new String[]{String.valueOf(callId)});
        } else {
            //new invitees add in db
            db.insert(TABLE_INVITEES, null, values);
        }
    }

    /**
     * Reduces each contact to its getName() value and delegates, so the same append rules apply.
     */
    public void addOrUpdateContactsInDb(String callId, ArrayList<Contact> contacts) {
        ArrayList<String> contactNames = new ArrayList<>();
        for (Contact contact : contacts) {
            contactNames.add(contact.getName());
        }
        addOrUpdateInvitees(callId, contactNames);
    }

    /**
     * Trace for [A, B, C]: i=0 is at most size-3, so ", " is added; i=1 equals size-2, so " and "
     * is added; i=2 adds nothing, giving "A, B and C". [A, B] gives "A and B", [A] gives "A", and
     * an empty list gives "".
     */
    public static String getCommaSeparatedInviteesFromArrayList(ArrayList<String> inviteesList) {
        StringBuilder invitees = new StringBuilder();
        for (int i = 0; i < inviteesList.size(); i++) {
            invitees.append(inviteesList.get(i));
            if (i == inviteesList.size() - 2) {
                invitees.append(" and ");
            } else if (i <= inviteesList.size() - 3) {
                invitees.append(", ");
            }
        }
        return invitees.toString();
    }

    /**
     * Collects each member's display_name in list order and formats the names with the same
     * comma-and-"and" rule.
     */
    public static String getMemberDisplayNames(List<UserVo> members) {
        ArrayList<String> ret = new ArrayList<>();
        for (UserVo member : members) {
            ret.add(member.display_name);
        }

        return getCommaSeparatedInviteesFromArrayList(ret);
    }

    /**
     * An end time equal to the current millisecond counts as active. A string that fails to parse
     * is logged and counts as inactive. The formatter uses the default locale and a 'Z' zone such
     * as +0000.
     */
    private boolean isActive(String endTime) {
        boolean active = false;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            Date date = formatter.parse(endTime);
            if(date.getTime() >= System.currentTimeMillis()) {
                active = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return active;
    }
}
