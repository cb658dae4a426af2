/*
 * Stand-in for the public NTP servers of ServerConfig.ntpHosts (reached through stubs/hosts):
 * answers SNTP requests on UDP 127.0.0.1:<port> with this machine's clock (server mode, stratum 1).
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

public final class SntpServer {
    private SntpServer() {
    }

    public static void start(int port) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    TimeStamp received = TimeStamp.getCurrentTime();
                    NtpV3Packet request = new NtpV3Impl();
                    request.setDatagramPacket(in);
                    NtpV3Packet reply = new NtpV3Impl();
                    reply.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
                    reply.setVersion(request.getVersion());
                    reply.setMode(NtpV3Packet.MODE_SERVER);
                    // Claims stratum 1 without a reference clock behind it.
                    reply.setStratum(1);
                    reply.setReferenceId(0x4c4f434c); // "LOCL"
                    // Set to the receive time; an NTP server gives the time its clock was last set
                    // or corrected.
                    reply.setReferenceTime(received);
                    reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                    reply.setReceiveTimeStamp(received);
                    reply.setTransmitTime(TimeStamp.getCurrentTime());
                    DatagramPacket out = reply.getDatagramPacket();
                    out.setSocketAddress(in.getSocketAddress());
                    socket.send(out);
                } catch (Exception e) {
                    if (!socket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "standin-sntp");
        thread.setDaemon(true);
        thread.start();
    }
}
