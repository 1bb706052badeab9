#!/usr/bin/env bash
# Installs what Maven cannot bring: the 32-bit JVM that JOGL's i586 natives need, Mesa's OpenGL,
# NVIDIA's Cg runtime (libcg, libcggl: Debian non-free) and Xvfb. Safe to run again.
# Run as root (or through sudo). On machines other than x86_64 only Maven is installed: there the
# program cannot start and the tests that need GL are left out (see README.md).
set -euo pipefail
[ "$(id -u)" = 0 ] || exec sudo "$0" "$@"
export DEBIAN_FRONTEND=noninteractive

if [ "$(uname -m)" != x86_64 ]; then
  command -v mvn >/dev/null || { apt-get update; apt-get install -y maven; }
  exit 0
fi

# libcg and libcggl live in Debian's non-free component.
for f in /etc/apt/sources.list.d/*.sources; do
  [ -f "$f" ] && sed -i -E '/^Components:/{/ non-free( |$)/!s/$/ non-free/}' "$f"
done
if [ -f /etc/apt/sources.list ]; then
  sed -i -E '/^deb .* main/{/ non-free( |$)/!s/$/ non-free/}' /etc/apt/sources.list
fi
dpkg --add-architecture i386
apt-get update
apt-get install -y maven openjdk-17-jre:i386 \
  libgl1:i386 libglx-mesa0:i386 libgl1-mesa-dri:i386 libxxf86vm1:i386 \
  libcg:i386 libcggl:i386 \
  xvfb xauth x11-utils xdotool imagemagick
