// Stand-in for aSmack's org.jivesoftware.smackx.receipts.DeliveryReceipt, which Smack 3.2.1
// lacks: the XEP-0184 <received xmlns='urn:xmpp:receipts' id='...'/> extension and its provider.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceipt implements PacketExtension {

    private final String mId;

    public DeliveryReceipt(String id) {
        mId = id;
    }

    /** The id of the message whose receipt this is. */
    public String getId() {
        return mId;
    }

    @Override
    public String getElementName() {
        return "received";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:receipts";
    }

    @Override
    public String toXML() {
        return "<received xmlns='urn:xmpp:receipts' id='" + StringUtils.escapeForXML(mId) + "'/>";
    }

    public static class Provider implements PacketExtensionProvider {

        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            return new DeliveryReceipt(parser.getAttributeValue("", "id"));
        }
    }
}
