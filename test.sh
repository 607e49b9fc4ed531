#!/usr/bin/env bash
# Builds the app and runs all its tests against the local Parse Server, which it starts first
# (installing what is missing) and stops at the end.
set -eu
cd "$(dirname "$0")"
parse-server/server.sh start
trap 'parse-server/server.sh stop' EXIT
mvn -B test "$@"
