#!/usr/bin/env bash
# Stand-in for a LAN board (a Raspberry Pi or other Linux machine on the phone's Wi-Fi) that the
# app's LAN discovery finds and installs its agent on over SSH: Debian's OpenSSH server on
# 127.0.0.1:22 only (stubs/lan/sshd_config), the account board / lan-board-42 (sudo without a
# password), a real shell, curl and python. The default pi / raspberry login does not exist.
# Idempotent: installs only missing packages, creates the account and host keys once, starts
# sshd only when nothing listens on 127.0.0.1:22. Run as root.
set -euo pipefail
cd "$(dirname "$0")"

missing=()
for pkg in openssh-server sudo curl python3 python-is-python3; do
  dpkg -s "$pkg" >/dev/null 2>&1 || missing+=("$pkg")
done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

id board >/dev/null 2>&1 || useradd --create-home --shell /bin/bash board
echo 'board:lan-board-42' | chpasswd
echo 'board ALL=(ALL) NOPASSWD: ALL' > /etc/sudoers.d/lan-board
chmod 440 /etc/sudoers.d/lan-board

ssh-keygen -A >/dev/null
mkdir -p /run/sshd

if ! (exec 3<>/dev/tcp/127.0.0.1/22) 2>/dev/null; then
  /usr/sbin/sshd -f "$PWD/sshd_config"
  for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/22) 2>/dev/null && exit 0
    sleep 0.1
  done
  echo "sshd did not start on 127.0.0.1:22" >&2
  exit 1
fi
