/*
 * Opens the user database through the shared helper and, on construction, deletes rows whose
 * updatetime, in epoch seconds, is seven or more days old.
 */
package auth.session;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.utils.DLog;

public class UserDao {
    private Context context;
    private final String logTag = "[YiFans_YFAuth] USERDAO ";
    /**
     * Mirrors the first four columns of the Users table.
     */
    private final String[] columns = {"id", "name", "icon", "country"};
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;
    private UserDatabaseHelper dbHelper;

    public UserDao(Context context) {
        this.context = context;
        dbHelper = UserDatabaseHelper.getInstance(context);
        readDb = dbHelper.getReadableDatabase();
        writeDb = dbHelper.getWritableDatabase();

        //预防性删除过期的数据
        deleteExpiredUsers();
    }

    public boolean deleteExpiredUsers() {
        try {
            writeDb.beginTransaction();
            // 7天前（秒）
            int expired = (int) ((System.currentTimeMillis() / 1000) - 604800L);
            writeDb.delete("Users", "updatetime <= ?", new String[]{String.valueOf(expired)});
            // Unless the transaction is marked successful, endTransaction in finally rolls the
            // delete back.
            writeDb.setTransactionSuccessful();

            return true;
        }catch (Exception e){
            DLog.e(logTag + e);
        }finally {
            if (writeDb != null  ) writeDb.endTransaction();
        }

        return false;
    }
}
