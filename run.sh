#!/bin/sh
# Builds the game and starts it in MicroEmulator 2.0.4 on a 240x320 full-screen device.
# With no display (as on a server) run it under Xvfb: xvfb-run -s "-screen 0 800x600x24" ./run.sh
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "$(cat target/classpath.txt):target/classes" org.microemu.app.Main \
    --rms file --device org/microemu/device/resizable/device.xml --resizableDevice 240 320 GameMIDlet
