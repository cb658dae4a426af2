package app.tracking;

import android.os.SystemClock;

import util.TimeSync;

import org.json.JSONObject;

public class EventData {
    public String appId;

    public String eventName;

    public String userAction;

    public JSONObject properties;

    public String category;
    public long serverTime;
    public long elapsedTime;
    public int dataStatus;

    /**
     * Timestamps are taken at construction, so build the event when it happens. dataStatus is 2
     * once TimeSync is synced, otherwise 1.
     */
    public EventData() {
        this.elapsedTime = SystemClock.elapsedRealtime();
        this.serverTime = TimeSync.getInstance().getServerTime();
        this.dataStatus = TimeSync.getInstance().synced ? 2 : 1;
    }
}
