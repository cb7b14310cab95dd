#!/bin/sh
# Part of the docking-station stand-in (see start.sh): runs a command inside the running station's
# mount and network namespaces, where the dock controller listens on 127.0.0.1 (8080 HTTP, 9009
# UDP) and its files are, e.g. stubs/station/enter.sh curl -s http://127.0.0.1:8080/startuplog
s="${PSS_STATION_STATE:-/tmp/pss-station}"
p=$(cat "$s/station.pid")
exec nsenter --mount="/proc/$p/ns/mnt" --net="/proc/$p/ns/net" -- "$@"
