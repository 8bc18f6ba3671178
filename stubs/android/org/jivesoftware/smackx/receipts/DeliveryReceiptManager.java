// Stand-in for aSmack's org.jivesoftware.smackx.receipts.DeliveryReceiptManager (XEP-0184), which
// Smack 3.2.1 lacks. One manager per connection; with auto-receipts enabled it answers every
// incoming message that carries <request/> (except error messages) with a message carrying
// <received id='that message's id'/>. The providers of both extensions are registered when the
// class is loaded.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

import java.util.HashMap;
import java.util.Map;

public class DeliveryReceiptManager {

    /**
     * Keys here are strong, so every connection stays reachable; aSmack uses a weak map.
     */
    private static final Map<Connection, DeliveryReceiptManager> INSTANCES = new HashMap<Connection, DeliveryReceiptManager>();

    static {
        ProviderManager pm = ProviderManager.getInstance();
        pm.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
        pm.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());
    }

    private final Connection mConnection;
    private volatile boolean mAutoReceipts;

    public static synchronized DeliveryReceiptManager getInstanceFor(Connection connection) {
        DeliveryReceiptManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new DeliveryReceiptManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private DeliveryReceiptManager(Connection connection) {
        mConnection = connection;
        // Unlike aSmack, this manager doesn't announce the receipts feature to service discovery.
        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                if (!mAutoReceipts || message.getType() == Message.Type.error) {
                    return;
                }
                Message receipt = new Message(message.getFrom());
                receipt.addExtension(new DeliveryReceipt(message.getPacketID()));
                mConnection.sendPacket(receipt);
            }
        }, new AndFilter(new PacketTypeFilter(Message.class), new PacketExtensionFilter("request", "urn:xmpp:receipts")));
    }

    public void enableAutoReceipts() {
        mAutoReceipts = true;
    }
}
