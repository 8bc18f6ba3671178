// Stand-in for aSmack's org.jivesoftware.smackx.receipts.DeliveryReceiptRequest, which Smack 3.2.1
// lacks: the XEP-0184 <request xmlns='urn:xmpp:receipts'/> extension and its provider.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptRequest implements PacketExtension {

    @Override
    public String getElementName() {
        return "request";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:receipts";
    }

    @Override
    public String toXML() {
        return "<request xmlns='urn:xmpp:receipts'/>";
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return new DeliveryReceiptRequest();
        }
    }
}
