// Stand-in for aSmack's org.jivesoftware.smackx.ping.provider.PingProvider, which Smack 3.2.1
// lacks: parses an incoming <ping xmlns='urn:xmpp:ping'/> IQ into a Ping (the reader fills in
// id, type, from and to).
package org.jivesoftware.smackx.ping.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        return new Ping();
    }
}
