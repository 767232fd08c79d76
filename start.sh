#!/bin/sh
# Starts the app under Robolectric and runs the rider's actions, one a line, from FILE or from
# standard input: ./start.sh [FILE [RIDE.csv]]
set -e
here=$(cd "$(dirname "$0")" && pwd)
if [ -n "$1" ]; then actions=$(realpath "$1"); else actions=$(mktemp); cat > "$actions"; fi
ride=$(realpath "${2:-$here/stubs/ride.csv}")
# Robolectric's native graphics, which draw the text too, run where its native runtime serves the machine.
case "$(uname -m)" in x86_64) graphics=-Drobolectric.graphicsMode=NATIVE ;; esac
cd "$here"
exec mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dactions="$actions" -Dride="$ride" $graphics
