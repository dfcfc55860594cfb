/*
 * Builds a throwaway SQLite database at the fixed path that ContactsDBUtil reads. The database has
 * a contacts table and a phone_num table linked by id. The test checks that a stored number maps
 * to its name, while an unknown or empty number gives "". The database and any folders the test
 * created are removed in finally.
 */
package com.quavador.aiutils.db;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactsDBUtilTest {

    // where the assistant app keeps its contacts; made here for the test and removed after it
    static final File DB = new File("/data/data/com.quavador.aios/databases/sds/contact.sqlite");

    @Test
    public void findsTheNameOfANumber() {
        File made = null;
        // Walks up from the database folder to the highest ancestor that doesn't exist yet, so
        // cleanup deletes only folders made here; made stays null when the folder already exists.
        for (File f = DB.getParentFile(); !f.exists(); f = f.getParentFile()) {
            made = f;
        }
        DB.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB, null);
        try {
            db.execSQL("create table contacts (id integer primary key, name text)");
            db.execSQL("create table phone_num (id integer, number text)");
            db.execSQL("insert into contacts values (?, ?)", new Object[]{1, "张三"});
            db.execSQL("insert into phone_num values (?, ?)", new Object[]{1, "13800138000"});
            // Closed before the lookup so that ContactsDBUtil opens the file on its own.
            db.close();
            ContactsDBUtil util = ContactsDBUtil.getInstance();
            assertEquals("张三", util.findContactNameByPhoneNumber("13800138000"));
            assertEquals("", util.findContactNameByPhoneNumber("10086"));
            assertEquals("", util.findContactNameByPhoneNumber(""));
            util.close();
        } finally {
            SQLiteDatabase.deleteDatabase(DB);
            // Deletes folders from the innermost one up to and including made; File.delete removes
            // a folder only when it is empty, so the database must be deleted first.
            for (File f = DB.getParentFile(); made != null && !f.equals(made.getParentFile()); f = f.getParentFile()) {
                f.delete();
            }
        }
    }
}
