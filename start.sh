#!/usr/bin/env bash
# Starts the app under Robolectric as Android would: the feed stand-in, then the LAUNCHER activity,
# until MainActivity_ shows its tabs. Screens are saved under target/screens. Usage: ./start.sh [tablet]
cd "$(dirname "$0")"
exec mvn -B test -Dtest="AppLauncher#${1:-phone}" -DfailIfNoTests=true
