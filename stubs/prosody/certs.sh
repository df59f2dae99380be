#!/bin/bash
# Makes, once, the chat server's self-signed TLS certificate for host "argo" (argo.crt, argo.key) and
# a trust store holding it (truststore.p12, password changeit) for the JVMs of the start and the tests,
# in target/prosody/certs.
set -e
dir="$(dirname "$0")/../../target/prosody/certs"
mkdir -p "$dir"
cd "$dir"
[ -f truststore.p12 ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=argo -addext subjectAltName=DNS:argo \
    -keyout argo.key -out argo.crt 2>/dev/null
keytool -importcert -noprompt -alias argo -file argo.crt -keystore truststore.p12 -storetype PKCS12 \
    -storepass changeit >/dev/null 2>&1
