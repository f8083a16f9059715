#!/usr/bin/env bash
# Starts a real Samba server (Debian's smbd) on 127.0.0.1 at its own port (SMB_PORT, default 4445),
# with its config and state under a temporary folder: share "public" that a guest may write, and
# share "private" for user bririto with password SMB_PASSWORD (default bririto-pass).
# Usage: scripts/samba.sh start|stop. Installs samba when it is missing.
set -euo pipefail
PORT=${SMB_PORT:-4445}
PASS=${SMB_PASSWORD:-bririto-pass}
D=${SMB_DIR:-/tmp/bririto-samba}
case "${1:-start}" in
stop)
  # smbd and the RPC daemons it starts on demand (samba-dcerpcd, rpcd_*) all name this config.
  pkill -f -- "-s $D/smb.conf" 2>/dev/null || true
  pkill -f -- "--configfile=$D/smb.conf" 2>/dev/null || true
  for _ in $(seq 50); do pgrep -f -- "$D/smb.conf" >/dev/null || exit 0; sleep 0.1; done
  exit 0 ;;
start) ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
if ! command -v smbd >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null
fi
"$0" stop
rm -rf "$D"; mkdir -p "$D"/{private,lock,state,cache,pid,log,public,home}
chmod 777 "$D/public" "$D/home"
id bririto >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin bririto
cat > "$D/smb.conf" <<CONF
[global]
  workgroup = WORKGROUP
  server role = standalone server
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = $PORT
  disable netbios = yes
  map to guest = Bad User
  private dir = $D/private
  lock directory = $D/lock
  state directory = $D/state
  cache directory = $D/cache
  pid directory = $D/pid
  log file = $D/log/%m.log
  passdb backend = tdbsam:$D/private/passdb.tdb
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
  server min protocol = SMB2_02
[public]
  path = $D/public
  guest ok = yes
  read only = no
  force user = root
[private]
  path = $D/home
  valid users = bririto
  read only = no
  force user = root
CONF
printf '%s\n%s\n' "$PASS" "$PASS" | smbpasswd -c "$D/smb.conf" -s -a bririto >/dev/null
smbd -D -s "$D/smb.conf"
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && { echo "samba on 127.0.0.1:$PORT ($D)"; exit 0; }
  sleep 0.2
done
echo "samba did not start; see $D/log" >&2; exit 1
