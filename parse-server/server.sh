#!/usr/bin/env bash
# Starts or stops the app's local Parse Server (parse-server from npm) on PostgreSQL + PostGIS.
#   parse-server/server.sh start   installs what is missing, prepares the database, starts the server
#   parse-server/server.sh stop    stops the server that start left running
set -eu
cd "$(dirname "$0")"
pidfile=target/parse-server.pid
case "${1:-start}" in
start)
  need=""
  command -v aapt >/dev/null || need="$need aapt"
  [ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
  [ -n "$(ls /usr/share/postgresql/*/extension/postgis.control 2>/dev/null)" ] || need="$need postgresql-15-postgis-3"
  if [ -n "$need" ]; then apt-get update -q && apt-get install -y -q $need; fi
  [ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
  pg="psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -qtA"
  [ "$($pg -c "select 1 from pg_database where datname='tiik'")" = 1 ] || $pg -c "create database tiik"
  $pg -d tiik -c "create extension if not exists postgis"
  mkdir -p target
  if [ -f $pidfile ] && kill -0 "$(cat $pidfile)" 2>/dev/null; then exit 0; fi
  PARSE_SERVER_LOGS_FOLDER=target/logs nohup node node_modules/parse-server/bin/parse-server config.json > target/parse-server.log 2>&1 &
  echo $! > $pidfile
  for _ in $(seq 1 60); do
    curl -sf http://localhost:1337/parse/health >/dev/null && exit 0
    kill -0 "$(cat $pidfile)" 2>/dev/null || break
    sleep 1
  done
  cat target/parse-server.log; echo "Parse Server did not start" >&2; exit 1 ;;
stop)
  [ -f $pidfile ] && kill "$(cat $pidfile)" 2>/dev/null || true
  rm -f $pidfile ;;
esac
