#!/usr/bin/env bash
# Starts or stops every stand-in of the servers and devices the app talks to, inside a network
# namespace: the Java stand-ins (stubs.server.StandIns) plus Debian's minidlna (serving
# stubs/server/data/media) and gmediarender, all on the server address.
#
#   stubs/server/standins.sh start <ns> <app address> <server address> [state dir] [--no-java]
#   stubs/server/standins.sh stop [state dir]
#
# If <ns> does not exist it is made (veth pair v0 = app address, v1 = server address, /24, both
# ends inside it) and deleted again by stop. An existing namespace must already hold the server
# address. The state dir (default target/standins) receives hosts, truststore.p12 and jvm.args:
# the options a JVM in the namespace needs to reach the stand-ins by name (also written to
# /etc/netns/<ns>/hosts for other programs). --no-java leaves the Java stand-ins to the tests
# (StandIns.start), and only prepares hosts and trust store. A gmediarender already running in the
# namespace is used instead of starting one. With PEER_NS set, minidlna and gmediarender run in that
# namespace instead, on its interface, as other devices of the network.
set -euo pipefail
cd "$(dirname "$0")/../.."
cmd=${1:-}
if [ "$cmd" = stop ]; then
  state=$(realpath -m "${2:-target/standins}")
  for f in "$state"/*.pid; do
    [ -f "$f" ] || continue
    pid=$(cat "$f"); kill "$pid" 2>/dev/null || true; rm -f "$f"
    for i in $(seq 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -9 "$pid" 2>/dev/null || true
  done
  if [ -f "$state/netns" ]; then
    ns=$(cat "$state/netns")
    rm -f "/etc/netns/$ns/hosts"; rmdir "/etc/netns/$ns" 2>/dev/null || true
    [ -f "$state/created-netns" ] && ip netns del "$ns" && rm -f "$state/created-netns"
    rm -f "$state/netns"
  fi
  exit 0
fi
if [ "$cmd" != start ] || [ $# -lt 4 ]; then
  sed -n '6,7p' "$0"; exit 2
fi
ns=$2 app=$3 srv=$4 state=target/standins java=yes
for a in "${@:5}"; do if [ "$a" = --no-java ]; then java=no; else state=$a; fi; done
state=$(realpath -m "$state")
mkdir -p "$state"
in_ns() { ip netns exec "$ns" "$@"; }

if [ ! -e "/run/netns/$ns" ]; then
  ip netns add "$ns"
  touch "$state/created-netns"
  in_ns ip link set lo up
  in_ns ip link add v0 type veth peer name v1
  in_ns ip addr add "$app/24" dev v0
  in_ns ip addr add "$srv/24" dev v1
  in_ns ip link set v0 up
  in_ns ip link set v1 up
  in_ns ip route add 224.0.0.0/4 dev v0
fi
echo "$ns" > "$state/netns"
# Both veth ends are local to the namespace: let each accept packets from the other's address
# (multicast: SSDP, mDNS).
for i in all $(in_ns ls /sys/class/net); do in_ns sysctl -q -w "net.ipv4.conf.$i.accept_local=1" "net.ipv4.conf.$i.rp_filter=0"; done
iface=$(in_ns ip -o -4 addr show | awk -v a="$srv" '{split($4, p, "/"); if (p[1] == a) print $2}' | head -1)
[ -n "$iface" ] || { echo "no interface holds $srv in namespace $ns" >&2; exit 1; }

mvn -B -o -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$state/cp.txt" >/dev/null
rm -rf "$state/classes"
javac -nowarn -d "$state/classes" -cp "$(cat "$state/cp.txt")" $(find stubs/server -name '*.java')
cp="$state/classes:$(cat "$state/cp.txt")"
data=$(realpath stubs/server/data)
if [ $java = yes ]; then
  ip netns exec "$ns" java -Djdk.net.hosts.file="$state/hosts" -cp "$cp" stubs.server.StandIns "$srv" "$state" "$data" > "$state/standins.log" 2>&1 &
  echo $! > "$state/standins.pid"
  for i in $(seq 60); do grep -q 'stand-ins ready' "$state/standins.log" && break; sleep 0.5; done
  grep -q 'stand-ins ready' "$state/standins.log" || { cat "$state/standins.log" >&2; exit 1; }
else
  in_ns java -cp "$cp" stubs.server.StandIns --prepare "$srv" "$state" "$data"
fi
mkdir -p "/etc/netns/$ns"
cp "$state/hosts" "/etc/netns/$ns/hosts"
echo "-Djdk.net.hosts.file=$state/hosts -Djavax.net.ssl.trustStore=$state/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit" > "$state/jvm.args"

mkdir -p "$state/minidlna"
cat > "$state/minidlna.conf" <<CONF
media_dir=$data/media
db_dir=$state/minidlna
log_dir=$state/minidlna
network_interface=$iface
port=8200
friendly_name=Test Media Server
serial=12345678
model_number=1
inotify=no
notify_interval=30
CONF
pns=${PEER_NS:-$ns} piface=$iface
if [ "$pns" != "$ns" ]; then
  piface=$(ip netns exec "$pns" ip -o -4 addr show scope global | awk '{print $2; exit}')
  sed -i "s/^network_interface=.*/network_interface=$piface/" "$state/minidlna.conf"
fi
ip netns exec "$pns" minidlnad -f "$state/minidlna.conf" -P "$state/minidlna.run" -R -S > "$state/minidlna.log" 2>&1 &
echo $! > "$state/minidlna.pid"
running=$(for p in $(ip netns pids "$pns"); do cat "/proc/$p/comm" 2>/dev/null || true; done)
if grep -qx gmediarender <<< "$running"; then
  echo "a gmediarender already runs in $pns: none started"
else
  ip netns exec "$pns" gmediarender -I "$piface" -f "Test Renderer" -u 6a1f0d5e-7c55-4c2b-9d3e-5a17d1e00001 -p 49494 \
    --gstout-audiosink=fakesink --gstout-videosink=fakesink > "$state/gmediarender.log" 2>&1 &
  echo $! > "$state/gmediarender.pid"
fi
echo "stand-ins started in $ns on $srv ($iface); JVM options: $(cat "$state/jvm.args")"
