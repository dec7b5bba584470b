/*
 * Stores app data in a local SQLite database with three tables of the same shape: a numeric id, a
 * text key, a JSON text payload and an updated_at number. Users are written with new_user or
 * update_user and read back by turning the data column into User objects with Gson; the covens and
 * chat tables are only created and dropped here. Each public method opens the database, works on
 * it and closes it before returning, so calls never share an open handle.
 */
package de.melsatro.bookofshadows.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import de.melsatro.bookofshadows.model.user.User;

import java.util.ArrayList;

public class SQLiteHandler extends SQLiteOpenHelper {

    private static final String TAG = SQLiteHandler.class.getSimpleName();

    // Database Version
    private static final int DATABASE_VERSION = 11;

    // Database Name
    private static final String DATABASE_NAME = "bos";

    // Tables
    public static final String TABLE_USERS = "bos_users";
    /**
     * Created alongside the users table with covenid as key column; no method here reads or writes
     * them.
     */
    public static final String TABLE_COVENS = "bos_covens";
    public static final String TABLE_CHAT = "bos_chat";

    /**
     * Column names shared by all three tables; their order id, key, data, updated_at is what
     * getWithQuery relies on when it reads index 2.
     */
    public static final String KEY_GENERAL_ID = "id";
    public static final String KEY_GENERAL_COVENID = "covenid";
    public static final String KEY_GENERAL_DATA = "data";
    public static final String KEY_GENERAL_UPDATED_AT = "updated_at";

    // Users table
    public static final String KEY_USERS_GID = "gid";

    // Query to create tables
    private static final String CREATE_TABLE_USERS = "CREATE TABLE "
            + TABLE_USERS + "("+KEY_GENERAL_ID + " INTEGER,"
            + KEY_USERS_GID + " TEXT," + KEY_GENERAL_DATA + " TEXT,"
            + KEY_GENERAL_UPDATED_AT + " INTEGER" + ")";
    private static final String CREATE_TABLE_COVENS = "CREATE TABLE "
            + TABLE_COVENS + "("+KEY_GENERAL_ID + " INTEGER,"
            + KEY_GENERAL_COVENID + " TEXT," + KEY_GENERAL_DATA + " TEXT,"
            + KEY_GENERAL_UPDATED_AT + " INTEGER" + ")";
    private static final String CREATE_TABLE_CHAT = "CREATE TABLE "
            + TABLE_CHAT + "("+KEY_GENERAL_ID + " INTEGER,"
            + KEY_GENERAL_COVENID + " TEXT," + KEY_GENERAL_DATA + " TEXT,"
            + KEY_GENERAL_UPDATED_AT + " INTEGER" + ")";

    public SQLiteHandler(Context context) {
        // Version 11 makes SQLiteOpenHelper call onCreate on a fresh install and onUpgrade when an
        // older stored version is found.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables declare no primary key or unique constraint, so the database accepts several
        // rows with the same gid.
        db.execSQL(CREATE_TABLE_USERS);
        db.execSQL(CREATE_TABLE_COVENS);
        db.execSQL(CREATE_TABLE_CHAT);

        Log.d(TAG, "Database tables created");
    }

    /**
     * Any version change discards all stored users, covens and chat rows rather than migrating
     * them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COVENS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);

        // Create tables again
        onCreate(db);
    }

    /**
     * Empties all three tables by dropping and recreating them, the same steps as onUpgrade;
     * unlike the other methods it leaves the database open.
     */
    public void clearDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COVENS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);

        // Create tables again
        onCreate(db);
    }

    /*
     * Storing user details in database
     * */
    public void new_user(int id, String gid, String serializedJson, long updatedAt) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The row is inserted as given, without a doesUserExist check, so a repeated gid adds a
        // second row.
        values.put(KEY_GENERAL_ID, id);
        values.put(KEY_USERS_GID, gid);
        values.put(KEY_GENERAL_DATA, serializedJson);
        values.put(KEY_GENERAL_UPDATED_AT, updatedAt);

        // Inserting Row
        db.insert(TABLE_USERS, null, values);
        // After this close, the next call reopens the database through getWritableDatabase or
        // getReadableDatabase.
        db.close(); // Closing database connection

        Log.d(TAG, "New entry inserted into \"" + TABLE_USERS + "\" table: " + id);
    }

    /*
     * Storing user details in database
     * */
    public void update_user(User user, long updatedAt) {
        SQLiteDatabase db = this.getWritableDatabase();
        Gson gson = new Gson();

        ContentValues values = new ContentValues();
        // The id column is left as stored; only gid, data and updated_at are rewritten.
        values.put(KEY_USERS_GID, user.getGid());
        values.put(KEY_GENERAL_DATA, gson.toJson(user));
        values.put(KEY_GENERAL_UPDATED_AT, updatedAt);

        // Update row with gid
        db.update(TABLE_USERS, values, KEY_USERS_GID + " = ?",
                new String[] { user.getGid() });
        // update changes every row whose gid matches; with no match nothing is written and no row
        // is added.
        db.close(); // Closing database connection

        Log.d(TAG, "Entry updated: " + user.getGid());
    }

    /*
     * Storing user details in database
     * */
    public void update_user(int id, String gid, String serializedJson, long updatedAt) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Unlike the User overload, this one also overwrites the id column of the matching rows.
        values.put(KEY_GENERAL_ID, id);
        values.put(KEY_USERS_GID, gid);
        values.put(KEY_GENERAL_DATA, serializedJson);
        values.put(KEY_GENERAL_UPDATED_AT, updatedAt);

        // Update row with gid
        db.update(TABLE_USERS, values, KEY_USERS_GID + " = ?",
                new String[] { gid });
        db.close(); // Closing database connection

        Log.d(TAG, "Entry updated: " + gid);
    }

    /**
     * Check if user exists
     * */
    public boolean doesUserExist(String gid) {
        // Reads every gid and compares in Java; example: for rows a, b, c and gid b, the loop
        // returns true on the second row.
        String selectQuery = "SELECT " + KEY_USERS_GID + " FROM " + TABLE_USERS;

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                if (cursor.getString(0).equals(gid)) {
                    // Both handles are closed before the early return.
                    cursor.close();
                    database.close();
                    return true;
                }
                cursor.moveToNext();
            }
        }

        // Cleanup
        cursor.close();
        database.close();

        return false;
    }

    /**
     * Returns a User in object
     * */
    public User getUser(String gid) {
        String query = "SELECT * FROM " + TABLE_USERS
                + " WHERE " + KEY_USERS_GID + " = " + DatabaseUtils.sqlEscapeString(gid);

        // The query runs a second time to get the result; when several rows share the gid, the
        // first row the cursor returns is used, and null means none matched.
        if (getUsersWithQuery(query).size() != 0) {
            return getUsersWithQuery(query).get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns a list of Users in object
     * */
    public ArrayList<User> getUsers() {
        return getUsersWithQuery("SELECT * FROM " + TABLE_USERS);
    }

    /**
     * Deserializes the data column of the query result into Users
     * */
    private ArrayList<User> getUsersWithQuery(String query) {
        ArrayList<String> values = getWithQuery(query);
        ArrayList<User> users = new ArrayList<User>();
        Gson gson = new Gson();

        for (String json : values) {
            // Rows keep the cursor's order; data that Gson cannot parse as a User throws and ends
            // the whole call.
            users.add(gson.fromJson(json, User.class));
        }

        return users;
    }


    /**
     * Returns the last updated_user time
     * */
    public long getLatestUsersUpdateTime() {
        return getLatestUpdateTime(TABLE_USERS);
    }
    /**
     * Returns the last updated_user time
     * */
    private long getLatestUpdateTime(String tableName) {
        // Stays 0 when the table has no rows.
        long lastUpdatedTime=0;

        ArrayList<Long> arr = new ArrayList<Long>();
        String query = "SELECT " + KEY_GENERAL_UPDATED_AT + " FROM " + tableName;

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                arr.add(cursor.getLong(0));
                cursor.moveToNext();
            }
        }

        // Cleanup
        cursor.close();
        database.close();

        // Keeps the largest value; example: 100, 250 and 180 give 250.
        for(int i=0;i<arr.size();i++){

            if(lastUpdatedTime<arr.get(i)){
                lastUpdatedTime=arr.get(i);
            }

        }
        Log.d(TAG, "Fetching latest updated_at time from Sqlite: "
                + lastUpdatedTime);

        return lastUpdatedTime;
    }

    /**
     * Returns the list of serialized values (may be saved as JSON) in a
     * ArrayList of strings.
     * */
    private ArrayList<String> getWithQuery(String query) {
        ArrayList<String> values = new ArrayList<String>();

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                // Index 2 is the data column in all three tables, so queries passed here must
                // select all columns in table order, as the SELECT * queries above do.
                values.add(cursor.getString(2));
                cursor.moveToNext();
            }
        }

        // Cleanup
        cursor.close();
        database.close();

        Log.d(TAG, "Fetching tests from Sqlite: "
                + values.toString());

        return values;
    }
}
