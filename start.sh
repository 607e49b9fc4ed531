#!/usr/bin/env bash
# Starts the app as a user does, from LoginActivity, against the local Parse Server (examples/StartApp.java).
#   ./start.sh ACCOUNT_NAME LATITUDE LONGITUDE      e.g. ./start.sh alice@gmail.com 51.5072 -0.1276
set -eu
cd "$(dirname "$0")"
[ $# -eq 3 ] || { echo "usage: ./start.sh ACCOUNT_NAME LATITUDE LONGITUDE" >&2; exit 2; }
parse-server/server.sh start
trap 'parse-server/server.sh stop' EXIT
mvn -B -q test -Pstart -Daccount="$1" -Dlat="$2" -Dlng="$3"
