#!/usr/bin/env bash
# Starts Garsania 3D Client: builds what changed, then runs App on the 32-bit JVM that JOGL's
# natives need (install.sh installs it), from the repository root, where res/ is read.
set -e
cd "$(dirname "$0")"
mvn -q -B compile
exec "${JAVA32:-/usr/lib/jvm/java-17-openjdk-i386/bin/java}" \
  --add-opens java.desktop/sun.awt=ALL-UNNAMED --add-opens java.desktop/java.awt=ALL-UNNAMED \
  -Djogl.drihack.disable=true -Djava.library.path=target/natives \
  -cp "target/classes:$(cat target/classpath.txt)" com.garsania.net.client3D.App
