#!/bin/sh
# Starts the API server stand-in (ApiServer.java, a replacement of the app's server written from
# the app's calls) on https://www.dealer.test:8443/ for tests on this machine. Idempotent.
# Makes in target/server/: keystore.p12 (self-signed, SAN dns:www.dealer.test and www.other.test),
# truststore.p12 (PKCS12, password changeit) and hosts for the client JVM, server.log, server.pid.
set -e
cd "$(dirname "$0")/../.."
DIR=target/server
PORT=8443
HOST=www.dealer.test
OTHER=www.other.test
PASS=changeit
mkdir -p "$DIR"

if [ -f "$DIR/server.pid" ] && kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null; then
    echo "API server stand-in already running (pid $(cat "$DIR/server.pid"))"
    exit 0
fi

if [ ! -f "$DIR/keystore.p12" ]; then
    rm -f "$DIR/truststore.p12"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=$HOST" -ext "SAN=dns:$HOST,dns:$OTHER" -storetype PKCS12 \
        -keystore "$DIR/keystore.p12" -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
fi
if [ ! -f "$DIR/truststore.p12" ]; then
    keytool -exportcert -rfc -alias server -keystore "$DIR/keystore.p12" -storepass "$PASS" \
        -file "$DIR/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias server -file "$DIR/server.crt" -storetype PKCS12 \
        -keystore "$DIR/truststore.p12" -storepass "$PASS" >/dev/null 2>&1
fi
# With jdk.net.hosts.file the client JVM resolves names from this file only.
printf '127.0.0.1 %s %s\n127.0.0.1 localhost %s\n' "$HOST" "$OTHER" "$(hostname)" > "$DIR/hosts"

nohup java stubs/server/ApiServer.java --port "$PORT" --keystore "$DIR/keystore.p12" \
    --storepass "$PASS" --data stubs/server > "$DIR/server.log" 2>&1 &
echo $! > "$DIR/server.pid"

i=0
until curl -ks -o /dev/null "https://127.0.0.1:$PORT/admin/channels"; do
    i=$((i + 1))
    if [ $i -ge 120 ] || ! kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null; then
        echo "API server stand-in did not start; see $DIR/server.log" >&2
        exit 1
    fi
    sleep 0.5
done
echo "API server stand-in running (pid $(cat "$DIR/server.pid")) on https://$HOST:$PORT/"
