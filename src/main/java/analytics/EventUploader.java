/*
 * Queues analytics records into EventStore on a thread pool and sends stored data to a tracking
 * endpoint. recordEvent and recordUser set the category and submit a SaveTask that serializes and
 * saves the record, then schedules a check that uploads once the event table reaches
 * DeviceInfo.maxQueueSize; start's Timer also uploads on a fixed period. canSend is cleared while
 * an upload is in flight and set again on every exit path, and the signed payload stays in
 * preferences under "data_cache" until the server accepts it, being resent before any new data.
 * start must run first, since it sets store.
 */
package analytics;

import android.content.Context;

import util.Http;
import util.Network;
import util.PrefStore;
import util.Serializer;
import util.Signer;
import util.StringUtils;
import util.TimeSync;

import com.zenratra.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.tracking.DeviceInfo;
import app.tracking.EventData;

public class EventUploader {

        private static EventStore store;
        private static EventUploader instance;
        /**
         * Read and written by pool threads, the Timer thread and HTTP callbacks, hence volatile.
         */
        private static volatile boolean canSend = true;
        private static boolean initialized;
        /**
         * Three core and five maximum threads with a queue of 50; when the queue is full, execute
         * throws and the task is dropped.
         */
        private ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<>(50));


        private EventUploader() {
        }

        public static EventUploader getInstance() {
                if (instance == null) {
                        instance = new EventUploader();
                }
                return instance;
        }


        private void checkThreshold() {
                if (store.getEventCount() >= DeviceInfo.maxQueueSize) {
                        uploadEvents();
                }
        }

        /**
         * Serializes the record, stores it in the table named by its category, then requests a
         * threshold check.
         */
        private class SaveTask implements Runnable {

                private EventData event;

                public SaveTask(EventData eventData) {
                        event = eventData;
                }

                @Override
                public void run() {
                        try {
                                JSONObject obj = Serializer.toJson(event);
                                store.saveData(event.category, obj);
                                scheduleCheck();
                        } catch (Exception e) {
                                LogUtils.e("Save data failed exception: " + e.getMessage());
                        }

                }
        }

        /**
         * Skipped while an upload is in flight, so saves during a send do not queue extra checks.
         */
        private void scheduleCheck() {

                if (canSend) {
                        executor.execute(() -> {
                                checkThreshold();
                        });
                }
        }

        private void enqueue(EventData event) {
                try {
                        executor.execute(new SaveTask(event));
                } catch (Exception e) {
                        LogUtils.e("Save data threadPoolExecutor execute failed exception: " + e.getMessage());
                }
        }

        private void uploadEvents() {
                boolean isNetworkAvailable = Network.getInstance().isAvailable();
                boolean isCalibrated = TimeSync.getInstance().synced;
                LogUtils.d("send check isNetworkAvailable:" + isNetworkAvailable + ",isCalibrated:" + isCalibrated + " ,hasSend: " + canSend);
                if (isNetworkAvailable && isCalibrated) {
                        // Checking and clearing canSend under the class lock lets only one of the
                        // Timer and pool threads start an upload.
                        synchronized (EventUploader.class) {
                                if (!canSend) {
                                        return;
                                }
                                canSend = false;
                        }
                        String eventData;
                        // a payload left over from a failed send is retried first
                        String retryData = PrefStore.get().getString("data_cache");
                        if (!StringUtils.isBlank(retryData)) {
                                eventData = retryData;
                        } else {
                                String data = store.buildPayload();
                                if (StringUtils.isBlank(data)) {
                                        LogUtils.d("eventData DATA_CACHE and getEventDatas isBlank");
                                        canSend = true;
                                        return;
                                }
                                // The wire format is signature, "#", then the encoded payload.
                                eventData = Signer.sign(data) + "#" + data;
                        }

                        if (StringUtils.isBlank(eventData)) {
                                LogUtils.d("eventData DATA_CACHE isBlan");
                                canSend = true;
                                return;
                        }
                        // Cached before sending so a failed send is retried from this text; the
                        // rows behind it have already been deleted from the store.
                        PrefStore.get().put("data_cache", eventData);
                        // The send time is prefixed after caching, so each retry carries a fresh
                        // server timestamp.
                        eventData = TimeSync.getInstance().getServerTime() / 1000 + "#" + eventData;
                        final String data = eventData;
                        try {
                                // Status 0 selects the test endpoint, otherwise
                                // DeviceInfo.defaultHost; the app id is appended to either.
                                Http.send((DeviceInfo.getInstance().status == 0 ? "https://tracker.example/track/test/" : DeviceInfo.defaultHost) + DeviceInfo.getInstance().appId, null, data, false, new Http.Callback() {
                                        @Override
                                        public void onSuccess(Http.Result result) {
                                                PrefStore.get().remove("data_cache");
                                                LogUtils.d("send success:" + data);
                                                canSend = true;
                                        }

                                        @Override
                                        public void onError(Http.Result result) {
                                                LogUtils.d("send error:" + result.code + ":" + result.message);
                                                canSend = true;
                                        }
                                });
                        } catch (Exception e) {
                                LogUtils.e("send error:" + e.getMessage());
                                canSend = true;
                        }

                }
        }

        /**
         * start obtains the store through this method.
         */
        protected EventStore getStore(Context context){
                return EventStore.getInstance(context);
        }

        /**
         * Runs only once. The first upload comes after 5 s and then every uploadIntervalSeconds
         * seconds, and uploadIntervalSeconds must be positive or Timer rejects the period.
         */
        public void start(Context context) {

                if (!initialized) {
                        initialized = true;
                        store = getStore(context);
                        // The Timer calls uploadEvents on its own thread rather than through the
                        // executor.
                        new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                        uploadEvents();
                                }
                        }, 5000, DeviceInfo.uploadIntervalSeconds * 1000);
                }


        }

        /**
         * Overwrites any category already set so the record goes to the event table.
         */
        public void recordEvent(EventData event) {
                event.category = "event";
                enqueue(event);
        }

        /**
         * Overwrites any category already set so the record goes to the user table and is merged
         * on upload.
         */
        public void recordUser(EventData event) {
                event.category = "user";
                enqueue(event);
        }
}
