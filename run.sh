#!/usr/bin/env bash
# Builds COMhelper, starts BlueCove's emulated radio and the stand-in serial device (stubs/),
# then opens the phone (MicroEmulator); closing the phone window ends the other two.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=8090"
java -cp "$CP" com.intel.bluetooth.rmi.Server --port 8090 &
radio=$!
trap 'set +e; kill $device; wait $device; kill $radio' EXIT
for i in $(seq 50); do (echo >/dev/tcp/localhost/8090) 2>/dev/null && break; sleep 0.2; done
java $BT -cp "$CP" SerialDevice &
device=$!
java $BT -cp "$CP" org.microemu.app.Main --appclassloader system COMhelper
