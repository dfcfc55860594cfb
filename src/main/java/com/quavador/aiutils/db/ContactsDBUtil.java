/*
 * Looks up a contact's name by phone number in a SQLite file at a fixed path, held by a lazily
 * created singleton. The constructor opens it once; while the handle is null each lookup retries
 * opening, and close clears the handle so the next lookup reopens.
 */
package com.quavador.aiutils.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quavador.ailog.AILog;

import java.io.File;
import java.io.IOException;

public class ContactsDBUtil {
    private static final String TAG = "ContactsDBUtil";

    private String dbFile = "/data/data/com.quavador.aios/databases/sds/contact.sqlite";
    private SQLiteDatabase mDatabase;

    private static volatile ContactsDBUtil sInstance = null;

    public static synchronized ContactsDBUtil getInstance() {
        if (sInstance == null) {
            synchronized (ContactsDBUtil.class) {
                if (sInstance == null) {
                    sInstance = new ContactsDBUtil();
                }
            }
        }
        return sInstance;
    }

    private ContactsDBUtil() {
        openDb();
    }

    private synchronized void openDb() {
        File file = new File(dbFile);
        // If the file is not both readable and writable, chmod 755 is run and awaited; its exit
        // code is only logged and failures are swallowed, so opening is still attempted.
        if (!file.canRead() || !file.canWrite()) {
            AILog.d(TAG, "执行权限");
            try {
                Process process = Runtime.getRuntime().exec("chmod 755 " + dbFile);
                int exitCode = process.waitFor();
                AILog.d(TAG, "执行权限成功：" + (exitCode == 0));
            } catch (IOException e) {
            } catch (InterruptedException e) {
            }
        }

        try {
            mDatabase = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteCantOpenDatabaseException e) {
            AILog.d(TAG, "数据库打开失败");
        }

        AILog.d(TAG, "打开数据库" + (mDatabase != null ? "成功" : "失败"));
    }

    public String findContactNameByPhoneNumber(String phoneNumber) {
        String name = "";
        if (mDatabase == null) {
            openDb();
        }
        // An empty or null number, or an unopenable database, yields the empty string.
        if (TextUtils.isEmpty(phoneNumber) || mDatabase == null) {
            return name;
        }

        // Exact match; if several contacts share the number, only the first row's name is used.
        String sql = "select name from (contacts a left join phone_num b on a.id = b.id) where number = ?";
        Cursor cursor = mDatabase.rawQuery(sql, new String[]{phoneNumber});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }

        return name;
    }

    public void close() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }
}
