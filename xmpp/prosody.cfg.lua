-- Prosody 0.12 (Debian 12) config of the test XMPP server that the app's ConnectionService logs in to.
-- Loopback only, no s2s. Started by xmpp/start.sh, which makes the certificate and the folders below.
-- The app's url-xmpp names the host "localhost" (Smack 3 uses the host as the XMPP domain).

run_as_root = true
pidfile = "/tmp/mysender-xmpp/prosody.pid"
data_path = "/tmp/mysender-xmpp/data"
log = { info = "/tmp/mysender-xmpp/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_interfaces = { "127.0.0.1" }
component_ports = { 5347 }

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "register", "vcard" }
modules_disabled = { "s2s", "s2s_auth_certs" }

-- STARTTLS with the self-signed certificate made by start.sh; Smack 3.2.1 then logs in with SASL PLAIN
c2s_require_encryption = true
certificates = "/tmp/mysender-xmpp"
ssl = {
	certificate = "/tmp/mysender-xmpp/localhost.crt";
	key = "/tmp/mysender-xmpp/localhost.key";
}

-- accounts (<phone>@localhost, password = the API's auth token) are made by in-band registration
allow_registration = true
storage = "internal"
authentication = "internal_plain"

VirtualHost "localhost"

-- IM gateways: the stand-in stubs/server/ru/garvetor/mysender/server/Gateway.java connects as these
Component "icq.localhost"
	component_secret = "gateway-secret"
Component "mrim.localhost"
	component_secret = "gateway-secret"
Component "vk.localhost"
	component_secret = "gateway-secret"
Component "telegram.localhost"
	component_secret = "gateway-secret"
Component "skype.localhost"
	component_secret = "gateway-secret"
Component "fb.localhost"
	component_secret = "gateway-secret"
Component "twitter.localhost"
	component_secret = "gateway-secret"
