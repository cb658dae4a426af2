/*
 * Stores analytics records as JSON text in two SQLite tables, "user" and "event", and drains them
 * into an upload payload. saveData appends one row; queryData reads rows in id order, fills in
 * time fields for rows marked with status 1 once server time is synced, and then deletes every row
 * up to the last one it read, so a read row is not returned again once that delete succeeds.
 * getUserData merges user rows that share an app id and data type, and buildPayload joins them
 * with up to DeviceInfo.maxQueueSize events under "u" and "e" and encodes the text with
 * Http.encode.
 */
package analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import util.TimeSync;
import util.Http;

import com.zenratra.utils.LogUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tracking.AppState;
import app.tracking.DeviceInfo;

public class EventStore {
    /**
     * Opens the "easpro_data" database on first use; both tables live in it and are created by
     * DatabaseHelper.onCreate.
     */
    private DatabaseHelper helper;
    private static EventStore instance;

    EventStore(Context context) {
        helper = new DatabaseHelper(context, "easpro_data");
    }

    /**
     * Creates the shared instance on the first call; later calls return it and ignore their
     * context.
     */
    public static EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context);
        }

        return instance;
    }

    /**
     * Accepts a string only if BigDecimal parses it and its canonical text is plain decimal digits
     * with an optional minus and fraction, e.g. "12.50" passes but "1e3" becomes "1E+3" and fails;
     * a parse failure, including on null, gives false.
     */
    private boolean isNumeric(String value) {
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        try {

            value = new BigDecimal(value).toString();
        } catch (Exception e) {
            return false;
        }
        Matcher matcher = pattern.matcher(value);
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Folds newData's props into oldData's props object (changing it in place) and stores the
     * result as newData's props, so every other field comes from newData. user_setonce adds only
     * missing keys, user_set overwrites, user_add sums numeric values; for any other type, and for
     * non-numeric user_add values, old props are kept and the new ones are dropped.
     */
    private JSONObject mergeProps(String dataType, JSONObject oldData, JSONObject newData) {
        JSONObject oldProps = oldData.optJSONObject("props");
        JSONObject newProps = newData.optJSONObject("props");
        if (oldProps == null) {
            oldProps = new JSONObject();
        }
        if (newProps == null) {
            newProps = new JSONObject();
        }
        Iterator<String> keys = newProps.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = newProps.opt(key);
                if ("user_setonce".equals(dataType)) {
                    if (!oldProps.has(key)) {
                        oldProps.put(key, value);
                    }
                } else if ("user_set".equals(dataType)) {
                    oldProps.put(key, value);
                } else if ("user_add".equals(dataType) && isNumeric(value.toString())) {
                    if (oldProps.has(key)) {
                        String oldValue = String.valueOf(oldProps.get(key));
                        // The sum is stored as a string with two decimals: old "3" plus 1.5 gives
                        // "4.50", and 0.5 gives ".50" because the pattern has no integer digit.
                        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "US"));
                        df.applyPattern(".00");

                        // Forcing '.' as the separator keeps the output parseable by Float.valueOf
                        // on the next add.
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(new Locale("en", "US"));
                        otherSymbols.setDecimalSeparator('.');
                        df.setDecimalFormatSymbols(otherSymbols);
                        oldProps.put(key, df.format(Float.valueOf(oldValue) + Float.valueOf(value.toString())));
                    } else {
                        oldProps.put(key, value);
                    }
                }
            } catch (JSONException e) {
            }
        }
        try {
            newData.put("props", oldProps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newData;
    }

    /**
     * type is used as the table name and must be "user" or "event"; a limit of -1 reads the whole
     * table.
     */
    public JSONArray queryData(String type, int limit) {
        JSONArray datas = new JSONArray();
        String limitStr="";
        Cursor cursor =null;
        String lastId = null;
        if (limit != -1){
            limitStr = " LIMIT " + limit;
        }
        try {
            SQLiteDatabase database = helper.getReadableDatabase();
            cursor = database.rawQuery("SELECT * FROM " + type + " ORDER BY " + "__id" + " ASC " + limitStr, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Only the final row's id is kept, so an exception part way through the rows
                    // leaves lastId null and nothing is deleted.
                    if (cursor.isLast()) {
                        lastId = cursor.getString(cursor.getColumnIndex("__id"));
                    }

                    int index = cursor.getColumnIndex("__data");
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(cursor.getString(index));
                        // Rows with status 1 get a recomputed event time: with server time
                        // 1,000,000 ms, stored elapsed time 40,000 and current elapsed time
                        // 100,000, the interval is 60,000, giving __event_ms 940,000, __event_time
                        // 940 and status 3.
                        if (1 == obj.optInt("__data_status") && TimeSync.getInstance().synced) {
                            long elapsedRealtime = obj.optLong("elapsed_real_time");
                            long nowElapsedRealtime = SystemClock.elapsedRealtime();
                            // A stored elapsed time not below the current one is not recomputed,
                            // since the interval would not be positive.
                            if (elapsedRealtime > 0 && elapsedRealtime < nowElapsedRealtime) {
                                long interval = SystemClock.elapsedRealtime() - elapsedRealtime;
                                long newEventMS = TimeSync.getInstance().getServerTime() - interval;

                                obj.put("__event_time", newEventMS / 1000);
                                obj.put("__event_ms", newEventMS);
                                obj.put("__data_status", 3);
                            }
                            if (obj.has("__first_start_time")) {
                                if (obj.optLong("__first_start_time") <= 0) {
                                    obj.put("__first_start_time", AppState.forId(obj.optString("__appid")).firstStartTime);
                                }
                            }

                            if ("event".equals(type)) {
                                obj.put("__activite_days",AppState.forId(obj.optString("__appid")).activeDays);
                            }

                        }
                        // Removed from every parsed row, whatever its status.
                        obj.remove("elapsed_real_time");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e("parse json error:" + e.getMessage());
                    }
                    // A row whose text fails to parse leaves obj null and is left out, yet it is
                    // still deleted below if it lies at or before the last row.
                    if (obj != null) {
                        datas.put(obj);
                    }
                }
            }
        } catch (SQLiteException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // rows that were read are removed from the table
            if (lastId != null){
                try {
                    // Deleting by id up to the last read row removes exactly the rows just
                    // returned, because they were read in ascending id order with the same limit.
                    helper.getWritableDatabase().delete(type, "__id <= " + lastId, null);
                } catch (SQLiteException e) {
                    LogUtils.e("cleanData error:" + e.getMessage());
                }
            }
        }
        return datas;
    }

    /**
     * Returns -1 when the count query fails; closing sits in its own try because cursor stays null
     * if opening failed.
     */
    public int getEventCount() {
        Cursor cursor = null;
        int count = -1;
        try {
            cursor = helper.getWritableDatabase().rawQuery("SELECT COUNT(*) FROM event", null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            LogUtils.e("getEventCount error:" + e.getMessage());
        } finally {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        return count;
    }

    /**
     * Both reads delete their rows before the payload is sent, so the caller must keep the
     * returned text until it is delivered. Returns null when neither table has rows, and the plain
     * JSON text when Http.encode throws.
     */
    public String buildPayload() {
        JSONArray uArray = getUserData();
        JSONArray eArray = queryData("event", DeviceInfo.maxQueueSize);

        JSONObject result = new JSONObject();
        if ((uArray != null && uArray.length() != 0)
                || (eArray != null && eArray.length() != 0)) {
            try {
                result.putOpt("u", uArray);
                result.putOpt("e", eArray);
            } catch (JSONException e) {
                LogUtils.e("put error:" + e.getMessage());
            }
            String data = result.toString();
            LogUtils.d("get data:" + data);
            try {
                data = Http.encode(data);
            } catch (IOException e) {
                LogUtils.e("encode error:" + e.getMessage());
            }
            return data;
        }
        return null;
    }

    /**
     * Drains the whole user table and collapses rows whose app id plus data type match, e.g. two
     * user_set rows for app "a" with props {x:1} then {x:2,y:3} yield one row with props
     * {x:2,y:3}. The output order follows the HashMap, not insertion order.
     */
    public JSONArray getUserData() {
        JSONArray array = queryData("user", -1);
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject data = array.optJSONObject(i);
            String appId = data.optString("__appid");
            String dataType = data.optString("__data_type");
            String key = appId + dataType;
            if (map.containsKey(key)) {
                JSONObject oldData = map.get(key);
                data = mergeProps(dataType, oldData, data);
            }
            map.put(key, data);
        }
        return new JSONArray(map.values());
    }

    /**
     * Any failure is logged and the record is not stored.
     */
    public void saveData(String type, JSONObject data) {
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            String value = data.toString();
            ContentValues values = new ContentValues();
            values.put("__data", value);
            database.insert(type, null, values);
            LogUtils.d("save data:" + type + ":" + data);
        } catch (Exception e) {
            LogUtils.e("saveData error:" + e.getMessage());
        }
    }

    /**
     * Database version 1; onUpgrade drops and recreates both tables, discarding stored rows.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE user (__id INTEGER PRIMARY KEY AUTOINCREMENT,__data TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE event (__id INTEGER PRIMARY KEY AUTOINCREMENT,__data TEXT NOT NULL DEFAULT '')");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("CREATE TABLE user (__id INTEGER PRIMARY KEY AUTOINCREMENT,__data TEXT NOT NULL DEFAULT '')");
        db.execSQL("DROP TABLE IF EXISTS event");
        db.execSQL("CREATE TABLE event (__id INTEGER PRIMARY KEY AUTOINCREMENT,__data TEXT NOT NULL DEFAULT '')");
    }
}
}
