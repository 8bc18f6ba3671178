#!/bin/bash
# Stops the test XMPP server started by xmpp/start.sh.
PIDFILE=/tmp/mysender-xmpp/prosody.pid
if [ -f "$PIDFILE" ] && kill "$(cat "$PIDFILE")" 2>/dev/null; then
	for i in $(seq 1 50); do
		[ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break
		sleep 0.2
	done
	echo "prosody stopped"
fi
