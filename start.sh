#!/bin/bash
# Starts the API replacement (port $PORT, 8080 by default), prosody and the IM gateway stand-in, then runs the app
# in Robolectric (src/test/java/ru/garvetor/mysender/StartHost.java): the real Application, url-api pointed at the
# replacement, the manifest's launcher activity. A picture of each screen it opens is saved under target/screens/.
# Stops what it started when done (prosody only if it was not already running).
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-8080}"
TRUST=/tmp/mysender-xmpp/truststore.jks
PIDS=()
STOP_XMPP=

stop() {
	for pid in "${PIDS[@]}"; do
		kill "$pid" 2>/dev/null || true
	done
	if [ -n "$STOP_XMPP" ]; then
		bash xmpp/stop.sh
	fi
}
trap stop EXIT

wait_port() {
	for i in $(seq 1 150); do
		if (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; then
			return 0
		fi
		kill -0 "$2" 2>/dev/null || break
		sleep 0.2
	done
	echo "$3 did not start" >&2
	exit 1
}

mvn -q test-compile
mvn -q dependency:build-classpath -Dmdep.outputFile=target/start.classpath
CP="target/test-classes:target/classes:$(cat target/start.classpath)"

if ! { [ -f /tmp/mysender-xmpp/prosody.pid ] && kill -0 "$(cat /tmp/mysender-xmpp/prosody.pid)" 2>/dev/null; }; then
	STOP_XMPP=1
fi
bash xmpp/start.sh

if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
	echo "127.0.0.1:$PORT is taken; choose another port: PORT=8081 bash start.sh" >&2
	exit 1
fi
java -Djavax.net.ssl.trustStore="$TRUST" -cp "$CP" ru.garvetor.mysender.server.ApiServer --port "$PORT" &
PIDS+=($!)
wait_port "$PORT" $! "the API replacement"

java -cp "$CP" ru.garvetor.mysender.server.Gateway > target/gateway.log 2>&1 &
PIDS+=($!)
for i in $(seq 1 150); do
	grep -q "gateways connected" target/gateway.log && break
	if ! kill -0 $! 2>/dev/null || [ "$i" = 150 ]; then
		cat target/gateway.log >&2
		echo "the IM gateway stand-in did not start" >&2
		exit 1
	fi
	sleep 0.2
done
cat target/gateway.log

rm -rf target/screens
mvn -q surefire:test -Dtest=StartHost -Dsurefire.failIfNoSpecifiedTests=false -Dmysender.api="http://127.0.0.1:$PORT/"
ls target/screens/*.png
