/*
 * Keeps one user's registration details (email, password, names and a status code) in memory and
 * stores them as a single row of a SQLite table. save replaces the table's contents with the
 * current fields, and load copies the first row back into them. toJSON adds the fields plus a
 * configured product id to a JSON object for sending.
 */
package com.ralnotor.reader.ui.components.views.registration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationInfo
{
    /**
     * Codes stored in status; clear resets status to 0, which matches none of them.
     */
    public static final int STATUS_NONE = 3;
    public static final int STATUS_LOGIN_FAILED = 1;
    public static final int STATUS_REGISTRATION_FAILED = 2;

    private RegistrationDBHelper helper;

    private final String TABLE_NAME = "registration";

    public String email;
    public String password;
    public String firstName;
    public String lastName;
    public int status;

    public RegistrationInfo(Context context)
    {
        helper = RegistrationDBHelper.createInstance();
    }

    /**
     * accumulate turns a key that is already present into an array, so the object passed in should
     * not already hold these keys.
     */
    public JSONObject toJSON(JSONObject object)
            throws JSONException
    {
        object.accumulate("email", email);
        object.accumulate("password", password);
        object.accumulate("first_name", firstName);
        object.accumulate("last_name", lastName);
        // The product id comes from the reader configuration, not from the stored row.
        object.accumulate("product_id", Config
                .getInt("reader", "product_id"));

        return object;
    }

    /**
     * Columns are read by position 0 to 4 in the order save writes them; if the table is empty the
     * fields keep their current values.
     */
    public void load()
    {
        SQLiteDatabase db = helper.getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;

        try
        {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);

            if (cursor != null && cursor.moveToFirst())
            {
                email = cursor.getString(0);
                firstName = cursor.getString(1);
                lastName = cursor.getString(2);
                password = cursor.getString(3);
                status = cursor.getInt(4);

                db.setTransactionSuccessful();
            }
        }
        finally
        {
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Exception exception)
                {
                }
            }
            // Each load opens and closes the database, so no handle is kept between calls.
            db.endTransaction();
            db.close();
        }
    }

    public void clear()
    {
        email = null;
        firstName = null;
        lastName = null;
        password = null;
        status = 0;
    }

    /**
     * Deleting every row before the insert keeps the table at exactly one row, and the transaction
     * makes the delete and insert succeed or fail together.
     */
    public void save()
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();

        try
        {
            db.delete(TABLE_NAME, null, null);
            // Bound values must follow the table's column order: email, first name, last name,
            // password, status.
            db.execSQL("INSERT INTO " + TABLE_NAME + " VALUES (?, ?, ?, ?, ?)",
                    new Object[]
                    {
                            email, firstName, lastName, password, status
                    });

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
    }

    public void close()
    {
        helper.close();
    }
}
