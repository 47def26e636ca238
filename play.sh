#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in MicroEmulator's window at 240x320 (needs a display).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/emulator.cp -Dmdep.includeArtifactIds=microemulator
java -cp "$(cat target/emulator.cp)" org.microemu.app.Main --resizableDevice 240 320 --appclasspath target/WorldCup.jar WorldCup
