#!/bin/bash
# Builds the game, starts the stand-in server (stubs/GameServer.java) on 127.0.0.1:8642 and runs
# the game in a MicroEmulator window, under Xvfb when there is no display. Extra arguments are
# app properties for game.jad, as "Name: value" (for example "Server-URL: nolink").
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
JAD=target/game.jad
cp game.jad "$JAD"
for property in "$@"; do
	grep -v "^${property%%:*}:" "$JAD" > "$JAD.new" || true
	echo "$property" >> "$JAD.new"
	mv "$JAD.new" "$JAD"
done
java -cp target/classes GameServer 8642 &
SERVER=$!
trap 'kill $SERVER' EXIT
RUN="java -cp target/classes:$(cat target/classpath.txt) org.microemu.app.Main DCGridMIDlet --propertiesjad $JAD"
if [ -z "$DISPLAY" ]; then
	command -v xvfb-run > /dev/null || (apt-get update -q && apt-get install -y -q xvfb)
	xvfb-run -a $RUN
else
	$RUN
fi
