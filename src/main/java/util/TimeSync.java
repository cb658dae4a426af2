/*
 * One background thread keeps querying until an offset is obtained and then stops; nothing resyncs
 * afterwards. Until then, getServerTime and formatDate use the plain local clock, since the offset
 * starts at 0.
 */
package util;

import app.tracking.ServerConfig;

import com.zenratra.utils.LogUtils;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Server time by SNTP. start() asks the hosts of ServerConfig.ntpHosts in turn on a background
 * thread, every 5 s until one answers; then synced is true and getServerTime() is the local clock
 * plus the measured offset.
 */
public class TimeSync {
    private static final TimeSync instance = new TimeSync();

    /**
     * Read by other threads to decide whether times are corrected. It is set only after
     * timeOffset, so a reader that sees true also sees the offset.
     */
    public volatile boolean synced;

    private volatile long timeOffset;

    private volatile Runnable onSyncListener;

    /**
     * Guarded by the lock of start, not volatile.
     */
    private boolean started;

    public static TimeSync getInstance() {
        return instance;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public void setOnSyncListener(Runnable listener) {
        this.onSyncListener = listener;
    }

    /** Starts the sync once; later calls do nothing. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread thread = new Thread(() -> {
            while (!sync()) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "eas-timesync");
        // Daemon, so a sync that is still retrying does not keep the process alive; an interrupt
        // ends the retries.
        thread.setDaemon(true);
        thread.start();
    }

    private boolean sync() {
        // A new client is made for each round and closed in finally. Each host gets 2 s, so a
        // round over three silent hosts takes about 6 s before the 5 s pause.
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofSeconds(2));
        try {
            for (String host : ServerConfig.ntpHosts) {
                try {
                    TimeInfo info = client.getTime(InetAddress.getByName(host));
                    info.computeDetails();
                    // A reply without a computable offset is skipped like a failure.
                    if (info.getOffset() == null) {
                        continue;
                    }
                    timeOffset = info.getOffset();
                    synced = true;
                    LogUtils.d("time synced with " + host + ", offset " + timeOffset);
                    // The listener runs on the sync thread, after synced is set.
                    if (onSyncListener != null) {
                        onSyncListener.run();
                    }
                    return true;
                } catch (Exception e) {
                    LogUtils.e("time sync " + host + " failed: " + e.getMessage());
                }
            }
            return false;
        } finally {
            client.close();
        }
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public long getServerTime() {
        // Example: a local clock of 10_000 ms and an offset of -250 give 9_750.
        return System.currentTimeMillis() + timeOffset;
    }

    public String formatDate(String pattern) {
        // Locale.US fixes the month and day names; the time zone is the device default.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(getServerTime()));
    }
}
