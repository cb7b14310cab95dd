#!/bin/sh
# Part of the docking-station stand-in (see start.sh): one boot of the station. Runs in the
# station's own mount and network namespaces and gives the dock controller what the station gives
# it: /run/icb/{did,serial,hwrev}, a writable /etc (so /etc/pss) kept in the state directory, the
# station's commands as logging stand-ins (bin/, also at the absolute paths the code uses), the
# Apache template, status LEDs, a file in place of the hardware watchdog, and its network: lo,
# eth0 and the USB network (usb0, 10.0.0.0/8) that docked devices' addresses fall in, all inside
# this namespace.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
s="$PSS_STATION_STATE"
echo $$ > "$s/station.pid"

# /dev: the nodes a JVM needs; /dev/watchdog1 is a plain file that collects the kicks
mkdir -p "$s/.dev"
mount -t tmpfs -o mode=755 station-dev "$s/.dev"
for n in null zero full random urandom tty; do
    touch "$s/.dev/$n"
    mount --bind "/dev/$n" "$s/.dev/$n"
done
ln -s /proc/self/fd "$s/.dev/fd"
ln -s fd/0 "$s/.dev/stdin"; ln -s fd/1 "$s/.dev/stdout"; ln -s fd/2 "$s/.dev/stderr"
mkdir "$s/.dev/shm" "$s/.dev/pts"
touch "$s/.dev/watchdog1"
mount --move "$s/.dev" /dev

# /run/icb: the station's identity, fresh on every boot; a serial written by icb-eeprom wins
mount -t tmpfs -o mode=755 station-run /run
mkdir /run/icb
echo "${PSS_STATION_DID:-00:c0:d4:00:10:01}" > /run/icb/did
serial=$(cat "$s/eeprom-serial" 2>/dev/null || echo "${PSS_STATION_SERIAL-DC001001}")
[ -z "$serial" ] || echo "$serial" > /run/icb/serial
echo "${PSS_STATION_HWREV:-e048}" > /run/icb/hwrev

# writable /etc and /var/log kept in the state directory; stand-ins over the station's programs
mkdir -p "$s/etc/pss" "$s/etc/systemd/network" "$s/.etc-work" "$s/var-log" "$s/.var-log-work"
mount -t overlay station-etc -o "lowerdir=/etc,upperdir=$s/etc,workdir=$s/.etc-work" /etc
mount -t overlay station-log -o "lowerdir=/var/log,upperdir=$s/var-log,workdir=$s/.var-log-work" /var/log
mount -t overlay station-bin -o "lowerdir=$here/bin:/usr/bin" /usr/bin
mount -t overlay station-sbin -o "lowerdir=$here/bin:/usr/sbin" /usr/sbin
mount -t overlay station-lib -o "lowerdir=$here/lib:/usr/lib" /usr/lib
# /sys read-only, but for the station's three status LEDs (icb:green:led1..3), which take writes
mount --bind /sys /sys
mount -o remount,bind,ro /sys
mkdir -p "$s/.sys"
mount -t tmpfs station-sys "$s/.sys"
mkdir "$s/.sys/up" "$s/.sys/work"
for l in 1 2 3; do mkdir -p "$s/.sys/up/leds/icb:green:led$l"; echo 0 > "$s/.sys/up/leds/icb:green:led$l/brightness"; done
mount -t overlay station-sys-class -o "lowerdir=/sys/class,upperdir=$s/.sys/up,workdir=$s/.sys/work" /sys/class 2>/dev/null || {
    # some kernels refuse that ("maximum fs stacking depth exceeded"; over sysfs, or where / is an overlay):
    # the LED folders beside a bind of each other /sys/class entry (and any LED it has), over /sys/class
    for e in /sys/class/*; do n="$s/.sys/up/${e##*/}"; [ -e "$n" ] || { mkdir "$n"; mount --bind "$e" "$n"; }; done
    cp -P /sys/class/leds/* "$s/.sys/up/leds/" 2>/dev/null || true
    mount --rbind "$s/.sys/up" /sys/class
}

# network: nothing here reaches another host
ip link set lo up
ip link add eth0 type veth peer name eth0-peer
ip link add usb0 type veth peer name usb0-peer
ip addr add 192.168.77.2/24 dev eth0
ip addr add 10.0.0.254/8 dev usb0
for l in eth0-peer eth0 usb0-peer usb0; do ip link set "$l" up; done

export PATH="$here/bin:$PATH"
cd "$s"
# the station's syslog (/var/log/syslog, which the dock zips for the server): its console output
mkfifo /run/syslog
tee -ai /var/log/syslog < /run/syslog &
exec > /run/syslog 2>&1
trap 'echo stop > "$s/boot-request"; kill "$(cat "$s/java.pid")" 2>/dev/null || true' INT TERM
# the station's Apache (the dock's proxy on 8081) starts at boot once the dock has written its file,
# and stops with the station
trap '[ ! -f /run/apache2.pid ] || kill "$(cat /run/apache2.pid)"' EXIT
[ ! -f "$s/etc/apache2/apache2.conf" ] || systemctl start apache2.service
while :; do
    rm -f "$s/boot-request"
    java -XX:-UsePerfData -cp "$PSS_DC_CLASSPATH" com.albenex.pss.discovery.Main --debug &
    pid=$!
    echo $pid > "$s/java.pid"
    status=0
    while kill -0 $pid 2>/dev/null; do wait $pid || status=$?; done
    case "$(cat "$s/boot-request" 2>/dev/null)" in
        restart) ;;
        reboot|stop) exit 0 ;;
        *) exit $status ;;
    esac
done
