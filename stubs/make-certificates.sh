#!/usr/bin/env bash
# Makes the TLS key of the replacement backend (stubs/) and a trust store holding its certificate,
# so that the app's JVM trusts the server names stubs/hosts points at this machine.
# Usage: make-certificates.sh <folder>
set -euo pipefail
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
names=dns:app.parkingservice.example,dns:test.parkingservice.example
names=$names,dns:live.parkingservice.example,dns:testlive.parkingservice.example
names=$names,dns:sso.lotpass.example,dns:localhost
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=parkingservice.example \
    -ext SAN=$names -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
keytool -importcert -noprompt -alias server -file "$dir/server.cer" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass changeit
