#!/usr/bin/env bash
# Stand-in for a NAS on the network: Debian's smbd on loopback, for the SMB tests.
# A share "music" holds folders and files; user roseuser / rosepass may read and write it.
set -euo pipefail
dir=${SAMBA_DIR:-/tmp/rose-samba}
here=$(cd "$(dirname "$0")" && pwd)
[ -f "$dir/run/smbd.pid" ] && kill "$(cat "$dir/run/smbd.pid")" 2>/dev/null && sleep 1 || true
# An earlier smbd's RPC helpers outlive it and would hold up share listings of the new one.
pkill -f -- "--configfile=$dir/smb.conf" && sleep 1 || true
rm -rf "$dir" && mkdir -p "$dir"/{run,private,lock,state,cache,log}
mkdir -p "$dir/music/Album 10" "$dir/music/Album 2" "$dir/music/.hidden"
echo one > "$dir/music/Album 2/01 song.flac"
echo tune > "$dir/music/song.flac"
echo text > "$dir/music/notes.txt"
chmod -R a+rwX "$dir/music"
sed "s#@DIR@#$dir#g" "$here/smb.conf" > "$dir/smb.conf"
id roseuser >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin roseuser
printf 'rosepass\nrosepass\n' | smbpasswd -c "$dir/smb.conf" -s -a roseuser >/dev/null
smbd -D -s "$dir/smb.conf"
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0
  sleep 0.2
done
echo "smbd did not start; see $dir/log" >&2
exit 1
