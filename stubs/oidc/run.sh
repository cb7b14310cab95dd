#!/bin/sh
# STAND-IN for an OpenID Connect sign-in provider: starts OidcStub.java (see its header) on 127.0.0.1:PORT with the
# data file given (default users.json beside it). Its issuer, for the realm's issuerUrl, is http://127.0.0.1:PORT.
# Usage: run.sh PORT [USERS.json]   (needs gson: GSON_JAR, default 001_com/target/lib/gson-2.9.1.jar)
here=$(cd "$(dirname "$0")" && pwd)
gson=${GSON_JAR:-$here/../../001_com/target/lib/gson-2.9.1.jar}
exec java -cp "$gson" "$here/OidcStub.java" "$1" "${2:-$here/users.json}"
