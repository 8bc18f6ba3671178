// Stand-in for aSmack's org.jivesoftware.smackx.ping.PingManager (XEP-0199), which Smack 3.2.1
// lacks. One manager per connection: it answers ping requests with an IQ result (at most one per
// minimum interval, as flood protection) and, when the default ping interval is above 0, pings the
// server every that many seconds. Its ping provider is registered when the class is loaded.
package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.provider.PingProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PingManager {

    /**
     * Keys here are strong, so every connection and its manager stay reachable; aSmack holds them
     * in a weak map.
     */
    private static final Map<Connection, PingManager> INSTANCES = new HashMap<Connection, PingManager>();

    /** Seconds between automatic pings of the server by managers created later; 0 = none. */
    private static int sDefaultPingInterval = 0;

    static {
        ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
    }

    private final Connection mConnection;
    private long mPingMinimumInterval;
    private long mLastAnswered;

    public static synchronized PingManager getInstanceFor(Connection connection) {
        PingManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new PingManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    public static void setDefaultPingInterval(int seconds) {
        sDefaultPingInterval = seconds;
    }

    private PingManager(Connection connection) {
        mConnection = connection;
        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                long now = System.currentTimeMillis();
                if (now - mLastAnswered < mPingMinimumInterval) {
                    return;
                }
                mLastAnswered = now;
                mConnection.sendPacket(IQ.createResultIQ((IQ) packet));
            }
        }, new AndFilter(new PacketTypeFilter(Ping.class), new IQTypeFilter(IQ.Type.GET)));

        long interval = sDefaultPingInterval * 1000L;
        if (interval > 0) {
            // This timer is never cancelled and the replies are never checked; aSmack's manager
            // stops on close and reports failed pings.
            new Timer("PingManager", true).schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mConnection.isAuthenticated()) {
                        Ping ping = new Ping();
                        ping.setTo(mConnection.getServiceName());
                        mConnection.sendPacket(ping);
                    }
                }
            }, interval, interval);
        }
    }

    /** Incoming pings that come sooner than this many milliseconds after the last answered one are not answered. */
    public void setPingMinimumInterval(long milliseconds) {
        mPingMinimumInterval = milliseconds;
    }
}
