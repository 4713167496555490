#!/bin/sh
# Makes the stand-in server's TLS key and the trust store the app's JVM is given
# (-Djavax.net.ssl.trustStore=stubs/server/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit).
# Run from stubs/server; needs only the JDK's keytool. Password of both stores: changeit.
# photoapp.example: the name that the tests' hosts file (stubs/server/hosts) gives this machine.
set -e
rm -f keystore.p12 truststore.p12 stubserver.crt
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 9000 \
  -dname "CN=localhost, O=Capture backend stand-in" \
  -ext SAN=dns:localhost,dns:photoapp.example,ip:127.0.0.1,ip:0:0:0:0:0:0:0:1 \
  -keystore keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias stubserver -keystore keystore.p12 -storepass changeit -file stubserver.crt
keytool -importcert -noprompt -alias stubserver -file stubserver.crt \
  -keystore truststore.p12 -storetype PKCS12 -storepass changeit
