// Stand-in for aSmack's org.jivesoftware.smackx.ping.packet.Ping, which Smack 3.2.1 lacks:
// the XEP-0199 ping IQ, <ping xmlns='urn:xmpp:ping'/> (type get by default).
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

public class Ping extends IQ {

    public Ping() {
    }

    @Override
    public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }
}
