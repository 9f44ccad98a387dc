#!/usr/bin/env bash
# Starts the server and sign-in stand-ins (stubs/Server.java), making their certificate for
# localhost and the sign-in host names, and the trust store the program is started with, when
# missing. Usage: bash stubs/start.sh PORT FOLDER SCHEMA USER:PASSWORD...
set -eu
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -f "$here/stub.p12" ]; then
	keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
		-ext SAN=dns:localhost,dns:oauth2.devel.authhost.example,dns:oauth2.authhost.example \
		-keystore "$here/stub.p12" -storetype PKCS12 -storepass changeit
	keytool -exportcert -rfc -alias stub -keystore "$here/stub.p12" -storepass changeit -file "$here/stub.crt"
	rm -f "$here/truststore.p12"
	keytool -importcert -noprompt -alias stub -file "$here/stub.crt" -keystore "$here/truststore.p12" \
		-storetype PKCS12 -storepass changeit
fi
exec java "$here/Server.java" "$here/stub.p12" "$@"
