#!/bin/sh
# Stand-in for the docking station that the dock controller (002_com) runs on: starts
# com.albenex.pss.discovery.Main --debug the way the station does, in the station's own mount and
# network namespaces (boot.sh), and starts it again after a reboot of the stand-in. The station's
# writable files (/etc/pss/configuration, ...) and logs persist under $PSS_STATION_STATE
# (default /tmp/pss-station); nothing is written to the host's /etc, /run, /dev or /var/log, and no
# packet leaves the namespace. Needs root (or user namespaces), unshare, nsenter and ip, Debian's
# apache2 (the dock's proxy on 8081), and the built project (mvn -B install); PSS_DC_JAR names
# another build of the 002 jar. Identity: PSS_STATION_DID, PSS_STATION_SERIAL, PSS_STATION_HWREV.
# enter.sh runs a command beside it.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
export PSS_STATION_STATE="${PSS_STATION_STATE:-/tmp/pss-station}"
mkdir -p "$PSS_STATION_STATE"
jar="${PSS_DC_JAR:-$root/002_com/target/pss-dock-controller-1.0.0-SNAPSHOT.jar}"
(cd "$root" && mvn -B -q -o -pl 002_com dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile="$PSS_STATION_STATE/classpath.txt")
export PSS_DC_CLASSPATH="$jar:$(cat "$PSS_STATION_STATE/classpath.txt")"
userns=
[ "$(id -u)" = 0 ] || userns=--map-root-user
while :; do
    rm -f "$PSS_STATION_STATE/boot-request"
    unshare --mount --net --propagation private $userns "$here/boot.sh"
    [ "$(cat "$PSS_STATION_STATE/boot-request" 2>/dev/null)" = reboot ] || exit 0
    echo "station stand-in: rebooting"
done
