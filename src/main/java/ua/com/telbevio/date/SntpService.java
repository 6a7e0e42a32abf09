/*
 * Measures how far the device clock is from NTP servers, on the service's worker thread, and saves
 * the result to shared preferences. requestSync starts the service with the query action.
 * onHandleIntent then sends one SNTP request to each server in turn. The first server that answers
 * has its offset and a corrected update time committed, which ends the loop. If every server
 * fails, nothing is stored.
 */
package ua.com.telbevio.date;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.time.SntpClient;
import app.util.AppContainer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import ua.com.telbevio.app.TelbevioApplication;

public class SntpService extends IntentService {

    public static final String[] NTP_SERVERS = {"0.ua.pool.ntp.org",
                                                "1.ua.pool.ntp.org",
                                                "2.ua.pool.ntp.org",
                                                "3.ua.pool.ntp.org",
                                                "pool.ntp.org",
                                                };
    private static final String ACTION_QUERY_SNTP = "ua.com.telbevio.date.action.ACTION_QUERY_SNTP";

    public final SntpClient sntpClient = new SntpClient();

    /**
     * Uses the context held in TelbevioApplication.instance, so callers without a Context, such
     * as a broadcast receiver, can start a sync.
     */
    public static void requestSync() {
        Context context = TelbevioApplication.instance;
        Intent intent = new Intent(context, SntpService.class);
        intent.setAction(ACTION_QUERY_SNTP);
        context.startService(intent);
    }

    public SntpService() {
        super("SntpService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_QUERY_SNTP.equals(action)) {
            for (String server : NTP_SERVERS) {
                DatagramSocket socket = null;
                boolean received;
                try {
                    socket = new DatagramSocket();
                    // Waits at most 20 seconds for a reply; a timeout throws and the loop moves on
                    // to the next server.
                    socket.setSoTimeout(20000);
                    InetAddress address = InetAddress.getByName(server);
                    byte[] buffer = new byte[48];
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);
                    // leap indicator 0, version 3, mode 3 (client)
                    buffer[0] = 27;
                    long requestTime = System.currentTimeMillis();
                    // Monotonic ticks are taken together with the wall time, so the round trip is
                    // measured correctly even if the wall clock changes meanwhile.
                    long requestTicks = SystemClock.elapsedRealtime();
                    sntpClient.writeTimestamp(buffer, 40, requestTime);
                    socket.send(request);
                    socket.receive(new DatagramPacket(buffer, buffer.length));
                    long responseTime = SystemClock.elapsedRealtime() - requestTicks + requestTime;
                    long originateTime = sntpClient.readTimestamp(buffer, 24);
                    long receiveTime = sntpClient.readTimestamp(buffer, 32);
                    // SNTP offset ((receive - originate) + (transmit - localReceive)) / 2, read
                    // from bytes 24, 32 and 40. Example: originate 1000, receive 1600, transmit
                    // 1610 and local receive 1200 give (600 + 410) / 2 = 505 ms.
                    sntpClient.offset = (sntpClient.readTimestamp(buffer, 40) - responseTime
                            + (receiveTime - originateTime)) / 2L;
                    received = true;
                } catch (Exception e) {
                    received = false;
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                if (received) {
                    long offset = sntpClient.offset;
                    SharedPreferences.Editor editor = AppContainer.getSntpPreferences().edit();
                    editor.putLong("time_offset", offset);
                    editor.putLong("last_update", AppContainer.nowMillis() + offset);
                    // commit writes synchronously on the worker thread, and returning here skips
                    // the remaining servers.
                    editor.commit();
                    return;
                }
            }
        }
    }
}
