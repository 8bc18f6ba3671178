/*
 * Stand-in for the IM gateways (transports to ICQ, Mail.ru Agent "mrim", VK, Telegram, Skype, Facebook, Twitter)
 * that the app's ConnectionService reaches as <type>.<domain> through the XMPP server. The real gateways and IM
 * networks can't be had: here each gateway's "IM network" is the set of app users registered on it, and a user's
 * gateway login is his uin there (uin@<type>.<domain>). Each gateway is an XEP-0114 external component of the
 * XMPP server (xmpp/prosody.cfg.lua): in-band registration (XEP-0077), roster subscription and presence of the
 * other registered users, their vCards (nickname = login), and chat relayed between them with their XEP-0184
 * receipt requests and the receipts that the receivers send back.
 */
package ru.garvetor.mysender.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Gateway {

    /** The gateway types as the app names them (IMBean.Type); each is served as <type>.<domain>. */
    static final String[] TYPES = {"icq", "mrim", "vk", "telegram", "skype", "fb", "twitter"};

    private final List<Component> components = new ArrayList<>();

    /** Connects one component per gateway type to the XMPP server's component port; returns once all are accepted. */
    public static Gateway start(String host, int port, String secret, String domain) throws IOException {
        Gateway gateway = new Gateway();
        try {
            for (String type : TYPES)
                gateway.components.add(new Component(host, port, secret, type, type + "." + domain));
        } catch (IOException e) {
            gateway.stop();
            throw e;
        }
        return gateway;
    }

    public void stop() {
        for (Component component : components)
            component.close();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("--host", "127.0.0.1");
        options.put("--port", "5347");
        options.put("--secret", "gateway-secret");
        options.put("--domain", "localhost");
        for (int i = 0; i + 1 < args.length; i += 2)
            options.put(args[i], args[i + 1]);
        start(options.get("--host"), Integer.parseInt(options.get("--port")), options.get("--secret"), options.get("--domain"));
        System.out.println("gateways connected to " + options.get("--host") + ":" + options.get("--port"));
    }

    /** One component connection serving one gateway domain. Only its reader thread touches the state. */
    static class Component implements Runnable {

        private final String type;
        private final String domain;
        private final Socket socket;
        private final Writer out;
        private final XMLStreamReader in;
        /** bare user JID -> {login, password} */
        private final Map<String, String[]> accounts = new LinkedHashMap<>();
        /** bare JIDs of registered users that are online */
        private final Set<String> online = new HashSet<>();

        Component(String host, int port, String secret, String type, String domain) throws IOException {
            this.type = type;
            this.domain = domain;
            socket = new Socket(host, port);
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
                        + domain + "'>");
                in = XMLInputFactory.newInstance().createXMLStreamReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                in.nextTag();
                String streamId = in.getAttributeValue(null, "id");
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                StringBuilder hex = new StringBuilder();
                for (byte b : sha1.digest((streamId + secret).getBytes(StandardCharsets.UTF_8)))
                    hex.append(String.format("%02x", b));
                send("<handshake>" + hex + "</handshake>");
                in.nextTag();
                if (!read(in).name.equals("handshake"))
                    throw new IOException(domain + ": handshake refused");
            } catch (IOException e) {
                socket.close();
                throw e;
            } catch (Exception e) {
                socket.close();
                throw new IOException(domain + ": " + e, e);
            }
            new Thread(this, "gateway " + domain).start();
        }

        @Override
        public void run() {
            try {
                while (in.nextTag() == XMLStreamConstants.START_ELEMENT)
                    handle(read(in));
            } catch (Exception e) {
                if (!socket.isClosed())
                    e.printStackTrace();
            }
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        private void handle(El s) throws IOException {
            String from = s.attrs.get("from");
            String to = s.attrs.get("to");
            String kind = s.attrs.get("type");
            String user = from.split("/")[0];
            String[] account = accounts.get(user);
            String node = to.contains("@") ? to.substring(0, to.indexOf('@')) : null;
            String contact = node == null ? null : userOf(node);

            // Only registration and vCard gets are answered here; any other iq, a disco#info query
            // included, gets service-unavailable, unlike an XEP-0100 gateway, which answers
            // disco#info with its gateway identity.
            if (s.name.equals("iq") && ("get".equals(kind) || "set".equals(kind))) {
                El register = s.child("query", "jabber:iq:register");
                if (register != null && node == null) {
                    if (kind.equals("get"))
                        reply(s, account != null ? "<query xmlns='jabber:iq:register'><registered/><username>"
                                + esc(account[0]) + "</username></query>" : form());
                    else if (register.child("remove", "jabber:iq:register") != null) {
                        unregister(user);
                        reply(s, "");
                    } else
                        register(s, user, register);
                } else if (s.child("vCard", "vcard-temp") != null && kind.equals("get") && contact != null) {
                    String login = esc(accounts.get(contact)[0]);
                    reply(s, "<vCard xmlns='vcard-temp'><FN>" + login + "</FN><NICKNAME>" + login + "</NICKNAME></vCard>");
                } else
                    error(s, "cancel", "service-unavailable", 503, null);

            } else if (s.name.equals("presence") && account != null) {
                if (kind == null) {
                    if (online.add(user))
                        for (String other : accounts.keySet())
                            if (!other.equals(user))
                                send("<presence from='" + jid(user) + "' to='" + esc(other) + "'/>");
                    if (node == null) {
                        // directed presence to the gateway: it and the online contacts answer
                        send("<presence from='" + domain + "' to='" + esc(from) + "'/>");
                        for (String other : online)
                            if (!other.equals(user))
                                send("<presence from='" + jid(other) + "' to='" + esc(from) + "'/>");
                    } else if (contact != null && online.contains(contact))
                        send("<presence from='" + jid(contact) + "' to='" + esc(from) + "'/>");
                } else if (kind.equals("unavailable") && online.remove(user)) {
                    for (String other : accounts.keySet())
                        if (!other.equals(user))
                            send("<presence type='unavailable' from='" + jid(user) + "' to='" + esc(other) + "'/>");
                }

            } else if (s.name.equals("message") && !"error".equals(kind) && s.child("body", null) != null) {
                if (account == null)
                    error(s, "auth", "registration-required", 407, null);
                else if (contact == null)
                    error(s, "cancel", "item-not-found", 404, null);
                else {
                    String id = s.attrs.get("id");
                    send("<message type='chat'" + (id != null ? " id='" + esc(id) + "'" : "") + " from='" + jid(user)
                            + "' to='" + esc(contact) + "'><body>" + esc(s.child("body", null).text.toString()) + "</body>"
                            + (s.child("request", "urn:xmpp:receipts") != null ? "<request xmlns='urn:xmpp:receipts'/>" : "")
                            + "</message>");
                }
            } else if (s.name.equals("message") && account != null && contact != null
                    && s.child("received", "urn:xmpp:receipts") != null && s.child("received", "urn:xmpp:receipts").attrs.get("id") != null) {
                // the receiver's receipt goes back to the sender
                send("<message from='" + jid(user) + "' to='" + esc(contact) + "'><received xmlns='urn:xmpp:receipts' id='"
                        + esc(s.child("received", "urn:xmpp:receipts").attrs.get("id")) + "'/></message>");
            }
        }

        /** The registration form: the fields that the app sends for this type. */
        private String form() {
            String fields = type.equals("mrim") ? "<email/><password/>"
                    : type.equals("telegram") || type.equals("twitter") ? "<username/>" : "<username/><email/><password/>";
            return "<query xmlns='jabber:iq:register'><instructions>Enter your " + type + " login</instructions>"
                    + fields + "</query>";
        }

        private void register(El iq, String user, El query) throws IOException {
            String login = query.text("username");
            if (login == null || login.isEmpty())
                login = query.text("email");
            if (login == null || login.isEmpty()) {
                error(iq, "modify", "not-acceptable", 406, "Login required");
                return;
            }
            String holder = userOf(node(login));
            if (holder != null && !holder.equals(user)) {
                error(iq, "cancel", "conflict", 409, "Login " + login + " is registered by another user");
                return;
            }
            unregister(user);
            // The password is stored but never checked, so any password registers. A real
            // transport signs in to its IM network with these credentials and refuses the
            // registration when that fails.
            accounts.put(user, new String[]{login, query.text("password")});
            reply(iq, "");
            // the gateway and every other user of this network ask to join the user's roster, and the other way round
            send("<presence type='subscribe' from='" + domain + "' to='" + esc(user) + "'/>");
            for (String other : accounts.keySet())
                if (!other.equals(user)) {
                    send("<presence type='subscribe' from='" + jid(other) + "' to='" + esc(user) + "'/>");
                    send("<presence type='subscribe' from='" + jid(user) + "' to='" + esc(other) + "'/>");
                }
        }

        private void unregister(String user) throws IOException {
            if (!accounts.containsKey(user))
                return;
            String jid = jid(user);
            accounts.remove(user);
            online.remove(user);
            for (String other : accounts.keySet())
                send("<presence type='unavailable' from='" + jid + "' to='" + esc(other) + "'/>");
        }

        /** The JID node of a login: "@" written as "%" (as the app does for mrim), a space as "\20" (XEP-0106). */
        private static String node(String login) {
            return login.replace("@", "%").replace(" ", "\\20");
        }

        private String jid(String user) {
            return esc(node(accounts.get(user)[0]) + "@" + domain);
        }

        /** The bare JID of the user registered with the login of that JID node, or null. */
        private String userOf(String node) {
            for (Map.Entry<String, String[]> account : accounts.entrySet())
                if (node(account.getValue()[0]).equalsIgnoreCase(node))
                    return account.getKey();
            return null;
        }

        private void reply(El iq, String child) throws IOException {
            send("<iq type='result' id='" + esc(iq.attrs.get("id")) + "' from='" + esc(iq.attrs.get("to")) + "' to='"
                    + esc(iq.attrs.get("from")) + "'>" + child + "</iq>");
        }

        private void error(El s, String type, String condition, int code, String text) throws IOException {
            String id = s.attrs.get("id");
            send("<" + s.name + " type='error'" + (id != null ? " id='" + esc(id) + "'" : "") + " from='" + esc(s.attrs.get("to"))
                    + "' to='" + esc(s.attrs.get("from")) + "'><error type='" + type + "' code='" + code + "'><" + condition
                    + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                    + (text != null ? "<text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>" + esc(text) + "</text>" : "")
                    + "</error></" + s.name + ">");
        }

        private synchronized void send(String xml) throws IOException {
            out.write(xml);
            out.flush();
        }
    }

    /** A parsed stanza: name, namespace, attributes (by local name), child elements and text. */
    static class El {
        final String name;
        final String ns;
        final Map<String, String> attrs = new HashMap<>();
        final List<El> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        El(String name, String ns) {
            this.name = name;
            this.ns = ns;
        }

        /** The first child with that name and, unless ns is null, that namespace. */
        El child(String name, String ns) {
            for (El child : children)
                if (child.name.equals(name) && (ns == null || ns.equals(child.ns)))
                    return child;
            return null;
        }

        String text(String childName) {
            El child = child(childName, null);
            return child == null ? null : child.text.toString();
        }
    }

    /** Reads the element at the reader's START_ELEMENT up to its end. */
    static El read(XMLStreamReader r) throws XMLStreamException {
        El element = new El(r.getLocalName(), r.getNamespaceURI());
        for (int i = 0; i < r.getAttributeCount(); i++)
            element.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
        while (true) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT)
                element.children.add(read(r));
            else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
                element.text.append(r.getText());
            else if (event == XMLStreamConstants.END_ELEMENT)
                return element;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
