#!/usr/bin/env bash
# Runs a Maven command with the backend stand-in (stubs/Backend.java) up, and stops it after.
# Makes the stand-in's self-signed certificate for the host in WakeClock's URL, a trust store and a
# hosts file mapping that host to this machine, and hands them to the test JVM through stub.argLine;
# the app reaches the stand-in by settings alone. Example: bash stubs/backend.sh mvn -B test
set -eu
cd "$(dirname "$0")/.."
host=torvovex-backend.example
d=$PWD/target/backend
mkdir -p "$d/storage/app" "$d/inbox"
[ -f "$d/apikey" ] || echo local-api-key > "$d/apikey"
rm -f "$d/server.p12" "$d/server.crt" "$d/trust.p12"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 2 -dname "CN=$host" \
    -ext "SAN=dns:$host" -storetype PKCS12 -keystore "$d/server.p12" -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias backend -keystore "$d/server.p12" -storepass changeit -file "$d/server.crt"
keytool -importcert -noprompt -alias backend -file "$d/server.crt" -storetype PKCS12 \
    -keystore "$d/trust.p12" -storepass changeit
printf '127.0.0.1 %s\n127.0.0.1 localhost\n' "$host" > "$d/hosts"
java stubs/Backend.java 443 "$d/server.p12" changeit "$d" &
pid=$!
trap 'kill $pid' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
"$@" "-Dstub.argLine=-Djdk.net.hosts.file=$d/hosts -Djavax.net.ssl.trustStore=$d/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit -Dbackend.dir=$d"
