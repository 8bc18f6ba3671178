// Stands in for the XMPP side of the maker's server, which can't be had here: it provisions the
// account <phone>@<domain> of each linked user by in-band registration, keeps the rosters of app
// users whose backed-up contacts link them, and sends, as system@<domain>, the JSON commands that
// services/ConnectionService reads. It talks to a real XMPP server (prosody); when that is not
// reachable it logs and the HTTP side goes on.
package ru.garvetor.mysender.server;

import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

class SystemXmpp {

	private static final String RESOURCE = "server";

	private final String host;
	private final int port;
	private final String systemPassword;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private XMPPConnection system;

	/** The app uses the host of url-xmpp as the service name, so the host is also the domain. */
	SystemXmpp(String host, int port, String systemPassword) {
		this.host = host;
		this.port = port;
		this.systemPassword = systemPassword;
	}

	private XMPPConnection connect() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration(host, port);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		config.setSelfSignedCertificateEnabled(true);
		String store = System.getProperty("javax.net.ssl.trustStore");
		if (store != null) {
			config.setTruststorePath(store);
			config.setTruststoreType(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
			config.setTruststorePassword(System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
		}
		config.setReconnectionAllowed(false);
		// the server's sessions never show the users they log in as online
		config.setSendPresence(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		return connection;
	}

	/**
	 * Creates the account user@domain with the password. If it exists already and the previous
	 * password is known, logs in with that one and changes it. Failures are only logged.
	 */
	void account(String user, String oldPassword, String password) {
		try {
			XMPPConnection connection = connect();
			try {
				try {
					connection.getAccountManager().createAccount(user, password);
					log("account " + user + "@" + host + " created");
				} catch (XMPPException e) {
					if (oldPassword == null) {
						throw e;
					}
					connection.login(user, oldPassword, RESOURCE);
					connection.getAccountManager().changePassword(password);
					log("account " + user + "@" + host + ": password changed");
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			log("account " + user + "@" + host + " not provisioned: " + e);
		}
	}

	/** The logged-in system connection; (re)connects, creating the account if it is missing. */
	private XMPPConnection system() throws XMPPException {
		if (system != null && system.isConnected() && system.isAuthenticated()) {
			return system;
		}
		if (system != null) {
			system.disconnect();
			system = null;
		}
		XMPPConnection connection = connect();
		try {
			connection.getAccountManager().createAccount("system", systemPassword);
			log("account system@" + host + " created");
		} catch (XMPPException e) {
			// exists already
		}
		connection.login("system", systemPassword, RESOURCE);
		system = connection;
		log("logged in as system@" + host);
		return system;
	}

	void start() {
		sender.submit(new Runnable() {
			@Override
			public void run() {
				try {
					system();
				} catch (Exception e) {
					log("system login failed: " + e);
				}
			}
		});
	}

	/**
	 * Queues the subscriptions that let users a and b see each other's presence: a asks for b's,
	 * b approves it and asks for a's, a approves, each in a session of that user.
	 */
	void friends(final String a, final String aPassword, final String b, final String bPassword) {
		sender.submit(new Runnable() {
			@Override
			public void run() {
				try {
					presences(a, aPassword, b, Presence.Type.subscribe);
					presences(b, bPassword, a, Presence.Type.subscribed, Presence.Type.subscribe);
					presences(a, aPassword, b, Presence.Type.subscribed);
					log(a + "@" + host + " and " + b + "@" + host + " see each other's presence");
				} catch (Exception e) {
					log("rosters of " + a + "@" + host + " and " + b + "@" + host + " not linked: " + e);
				}
			}
		});
	}

	private void presences(String user, String password, String contact, Presence.Type... types) throws XMPPException {
		XMPPConnection connection = connect();
		try {
			connection.login(user, password, RESOURCE);
			for (Presence.Type type : types) {
				Presence presence = new Presence(type);
				presence.setTo(contact + "@" + host);
				connection.sendPacket(presence);
			}
		} finally {
			// addressed to this session alone, as a broadcast one would tell the user's contacts he left
			Presence unavailable = new Presence(Presence.Type.unavailable);
			unavailable.setTo(connection.getUser());
			connection.disconnect(unavailable);
		}
	}

	/** Queues a normal-type message with a JSON body from system@domain to phone@domain. */
	void send(final String phone, final String body) {
		sender.submit(new Runnable() {
			@Override
			public void run() {
				try {
					Message message = new Message(phone + "@" + host, Message.Type.normal);
					message.setBody(body);
					system().sendPacket(message);
					log("to " + phone + "@" + host + ": " + body);
				} catch (Exception e) {
					log("not sent to " + phone + "@" + host + ": " + body + " (" + e + ")");
				}
			}
		});
	}

	void stop() {
		sender.shutdownNow();
		if (system != null) {
			system.disconnect();
		}
	}

	private static void log(String text) {
		System.out.println("[xmpp] " + text);
	}
}
