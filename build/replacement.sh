#!/usr/bin/env bash
# Makes what the test JVM needs to reach the replacement servers with the app's own URLs: the
# replacement's certificate (target/replacement.p12), a trust store holding it, and a hosts file
# that maps the servers' names, and this machine's own, to 127.0.0.1.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
if [ ! -f target/truststore.p12 ]; then
  rm -f target/replacement.p12 target/replacement.cer
  keytool -genkeypair -alias replacement -keyalg RSA -keysize 2048 -validity 3650 -dname CN=booking.example \
    -ext SAN=dns:booking.example,dns:accounts.example,dns:booking-api.example,dns:tickets.example \
    -keystore target/replacement.p12 -storetype PKCS12 -storepass replacement -keypass replacement
  keytool -exportcert -alias replacement -keystore target/replacement.p12 -storepass replacement -file target/replacement.cer
  keytool -importcert -noprompt -alias replacement -file target/replacement.cer \
    -keystore target/truststore.p12 -storetype PKCS12 -storepass replacement
fi
echo "127.0.0.1 localhost $(hostname) booking.example accounts.example booking-api.example tickets.example static.example" \
  "0.ua.pool.ntp.org 1.ua.pool.ntp.org 2.ua.pool.ntp.org 3.ua.pool.ntp.org pool.ntp.org" > target/hosts
