/*
 * Provides one process-wide SQLiteOpenHelper for the yUser.db file and creates the Users table on
 * first open.
 */
package auth.session;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDatabaseHelper extends SQLiteOpenHelper {
    private final static int version = 1;
    private final static String databaseName = "yUser.db";

    private static UserDatabaseHelper instance;

    private UserDatabaseHelper(Context context) {
        super(context, databaseName, null, version);
    }

    /**
     * Double-checked creation: only the first caller's context is used, and later contexts are
     * ignored.
     */
    public static UserDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (UserDatabaseHelper.class) {
                if (instance == null) {
                    instance = new UserDatabaseHelper(context);
                }
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table Users(id text primary key, name text, icon text, country text, updatetime interger)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and its rows before recreating it, so stored users do
        // not survive an upgrade.
        db.execSQL("DROP TABLE IF EXISTS Users");
        onCreate(db);
    }
}
