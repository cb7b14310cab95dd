#!/bin/sh
# STAND-IN for Azure Active Directory: starts AzureAdStub.java (see its header) on 127.0.0.1:PORT with the tenant
# data file given, making its TLS key on first use. The user import tool then reaches it when its JVM is started with
#   JAVA_TOOL_OPTIONS="-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT -Djavax.net.ssl.trustStore=WORKDIR/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"
# Usage: run.sh PORT TENANT_DATA.json [WORKDIR]   (needs gson: GSON_JAR, default 004_tool/target/lib/gson-2.9.1.jar)
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=$1; data=$2; work=${3:-/tmp/azure-ad-stub}
gson=${GSON_JAR:-$here/../../004_tool/target/lib/gson-2.9.1.jar}
mkdir -p "$work"
if [ ! -f "$work/stub.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=azure-ad-stub \
    -ext SAN=dns:login.microsoftonline.com,dns:graph.microsoft.com \
    -storetype PKCS12 -keystore "$work/stub.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$work/stub.p12" -storepass changeit -file "$work/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$work/stub.cer" -storetype PKCS12 -keystore "$work/trust.p12" -storepass changeit
fi
exec java -cp "$gson" "$here/AzureAdStub.java" "$port" "$work/stub.p12" changeit "$data"
