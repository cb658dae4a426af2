/*
 * Fixed endpoint lists: NTP server host names, plus parallel tracking and check URL lists.
 * DeviceInfo uses the first tracking URL as its default host.
 */
package app.tracking;

public class ServerConfig {

    public static final String[] ntpHosts = {"ntp.aliyun.com", "ntp.tencent.com", "time.google.com", "time.windows.com", "time.apple.com"};

    public static final String[] trackUrls = {"https://log1.collector.example/track/v2/", "https://log2.collector.example/track/v2/", "https://log3.collector.example/track/v2/"};
    public static final String[] checkUrls = {"https://log1.collector.example/track/check", "https://log2.collector.example/track/check", "https://log3.collector.example/track/check"};
}
