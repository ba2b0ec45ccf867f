#!/bin/sh
# Stops the API server stand-in (ApiServer.java) started by start.sh.
cd "$(dirname "$0")/../.."
PID_FILE=target/server/server.pid
if [ -f "$PID_FILE" ]; then
    kill "$(cat "$PID_FILE")" 2>/dev/null && echo "API server stand-in stopped"
    rm -f "$PID_FILE"
fi
exit 0
