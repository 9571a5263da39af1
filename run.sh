#!/bin/sh
# Starts the game in MicroEmulator's window, as a phone would get it: the JAD beside the jar,
# the device descriptor in device/ mapping the buttons onto the game's key codes, and the
# record store kept on disk (~/.microemulator) between runs.
# Build first: mvn -B package (makes target/game.jar and target/microemulator.jar).
set -e
cd "$(dirname "$0")"
if [ ! -f target/game.jar ] || [ ! -f target/microemulator.jar ]; then
    echo "target/game.jar or target/microemulator.jar missing: run 'mvn -B package' first" >&2
    exit 1
fi
# MIDlet-Jar-URL is relative to the JAD, so the JAD goes beside the jar.
cp src/jad/game.jad target/game.jad
set -- java -cp target/microemulator.jar:device org.microemu.app.Main \
    --device org/microemu/device/default/game.xml --rms file "$@" target/game.jad
# No sound card: a silent ALSA device, so that the music players can still be made.
if [ ! -d /dev/snd ] && [ -f /usr/share/alsa/alsa.conf ]; then
    export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/device/asound-null.conf
fi
if [ -z "$DISPLAY" ]; then
    exec xvfb-run -a "$@"
fi
exec "$@"
