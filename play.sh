#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in MicroEmulator's window at 240x320 (needs a display),
# with the stand-in ad server beside it on this machine; the server stops with the game.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/emulator.cp -Dmdep.includeArtifactIds=microemulator
java stubs/AdServer.java 0 > target/adserver.log &
ads=$!
tail -n +1 -f target/adserver.log &
requests=$!
trap 'kill $ads $requests' EXIT
until port=$(awk '/^listening on/ {print $3}' target/adserver.log) && [ -n "$port" ]; do kill -0 $ads; sleep 0.2; done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/emulator.cp)" \
  org.microemu.app.Main --resizableDevice 240 320 --appclasspath target/WorldCup.jar WorldCup
