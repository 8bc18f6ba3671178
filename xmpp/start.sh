#!/bin/bash
# Starts the test XMPP server (prosody, config xmpp/prosody.cfg.lua) on 127.0.0.1:5222, gateway components on :5347.
# Makes a self-signed certificate for "localhost" and a Java truststore holding it, for the JVM that runs the app:
#   -Djavax.net.ssl.trustStore=/tmp/mysender-xmpp/truststore.jks  (password changeit)
# Does nothing if the server already runs. Needs: apt-get install -y prosody openssl, and a JDK (keytool).
set -e
DIR=/tmp/mysender-xmpp
CFG="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"

if [ -f "$DIR/prosody.pid" ] && kill -0 "$(cat "$DIR/prosody.pid")" 2>/dev/null; then
	echo "prosody already running (pid $(cat "$DIR/prosody.pid"))"
	exit 0
fi

if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
	echo "127.0.0.1:5222 is taken by another server (Debian's own prosody service? stop it: service prosody stop)" >&2
	exit 1
fi

mkdir -p "$DIR/data"
if [ ! -f "$DIR/localhost.crt" ] || [ ! -f "$DIR/localhost.key" ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
		-addext "subjectAltName=DNS:localhost" -keyout "$DIR/localhost.key" -out "$DIR/localhost.crt" 2>/dev/null
	rm -f "$DIR/truststore.jks"
fi
if [ ! -f "$DIR/truststore.jks" ]; then
	keytool -importcert -noprompt -alias localhost -file "$DIR/localhost.crt" \
		-keystore "$DIR/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
fi

prosody -D --config "$CFG"

for i in $(seq 1 100); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/5347) 2>/dev/null; then
		echo "prosody running (pid $(cat "$DIR/prosody.pid" 2>/dev/null)), c2s 127.0.0.1:5222, components 127.0.0.1:5347"
		exit 0
	fi
	sleep 0.2
done
echo "prosody did not start; see $DIR/prosody.log" >&2
tail -n 20 "$DIR/prosody.log" >&2
exit 1
