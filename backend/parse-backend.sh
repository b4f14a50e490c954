#!/usr/bin/env bash
# Throwaway Parse backend for the app's tests and its start: PostgreSQL (+PostGIS) on 127.0.0.1:$PG_PORT
# and parse-server on 127.0.0.1:$PARSE_PORT. Runs as root with no prompts (CI: no stdin).
#
#   parse-backend.sh install   # apt PostGIS + npm ci of parse-server (idempotent)
#   parse-backend.sh start     # fresh cluster + database + parse-server; waits for /health; loads seed/*.json
#   parse-backend.sh stop      # stops both by pid, deletes the cluster and uploaded files
#
# Env (defaults): PARSE_DIR (dir with package.json/lock, default: this script's dir),
# RUN_DIR=/tmp/parse-backend, PG_PORT=55432, PARSE_PORT=1337, PARSE_APP_ID=testAppId,
# PARSE_MASTER_KEY=testMasterKey
set -euo pipefail

PARSE_DIR=${PARSE_DIR:-$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)}
RUN_DIR=${RUN_DIR:-/tmp/parse-backend}   # must be reachable by the postgres user: not under /root
PG_PORT=${PG_PORT:-55432}
PARSE_PORT=${PARSE_PORT:-1337}
PARSE_APP_ID=${PARSE_APP_ID:-testAppId}
PARSE_MASTER_KEY=${PARSE_MASTER_KEY:-testMasterKey}
PG_MAJOR=${PG_MAJOR:-$(ls /usr/lib/postgresql 2>/dev/null | sort -V | tail -1)}
PGBIN=/usr/lib/postgresql/$PG_MAJOR/bin
PGDATA=$RUN_DIR/pg
as_pg() { runuser -u postgres -- "$@"; }

install() {
  export DEBIAN_FRONTEND=noninteractive
  if [ -z "$PG_MAJOR" ] || [ ! -x "$PGBIN/postgres" ]; then
    apt-get update -q && apt-get install -y -q postgresql
    PG_MAJOR=$(ls /usr/lib/postgresql | sort -V | tail -1); PGBIN=/usr/lib/postgresql/$PG_MAJOR/bin
  fi
  if [ ! -e "/usr/share/postgresql/$PG_MAJOR/extension/postgis.control" ]; then
    apt-get install -y -q --no-install-recommends "postgresql-$PG_MAJOR-postgis-3" \
      || { apt-get update -q && apt-get install -y -q --no-install-recommends "postgresql-$PG_MAJOR-postgis-3"; }
  fi
  (cd "$PARSE_DIR" && if [ -f package-lock.json ]; then npm ci --no-audit --no-fund; else npm install --no-audit --no-fund; fi)
}

start() {
  stop >/dev/null 2>&1 || true
  mkdir -p "$RUN_DIR/files" "$RUN_DIR/logs"
  chown postgres:postgres "$RUN_DIR"
  as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 >"$RUN_DIR/initdb.log"
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$RUN_DIR/pg.log" -w -t 60 \
    -o "-p $PG_PORT -h 127.0.0.1 -k $RUN_DIR -c fsync=off -c synchronous_commit=off -c full_page_writes=off" start >/dev/null
  as_pg "$PGBIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -q \
    -c "CREATE DATABASE parse" -d postgres
  # PostGIS: parse-server's Postgres adapter uses it for $nearSphere (whereNear, whereWithin*) but never creates it
  as_pg "$PGBIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -q \
    -c "CREATE EXTENSION IF NOT EXISTS postgis" -d parse

  cat >"$RUN_DIR/parse-config.json" <<EOF
{
  "appId": "$PARSE_APP_ID",
  "masterKey": "$PARSE_MASTER_KEY",
  "databaseURI": "postgres://postgres@127.0.0.1:$PG_PORT/parse",
  "serverURL": "http://127.0.0.1:$PARSE_PORT/parse",
  "publicServerURL": "http://127.0.0.1:$PARSE_PORT/parse",
  "host": "127.0.0.1",
  "port": $PARSE_PORT,
  "mountPath": "/parse",
  "allowClientClassCreation": true,
  "enableAnonymousUsers": true,
  "fileUpload": { "enableForPublic": true, "enableForAnonymousUser": true, "enableForAuthenticatedUser": true },
  "filesAdapter": { "module": "@parse/fs-files-adapter" },
  "auth": { "facebook": { "module": "$(cd "$PARSE_DIR/.." && pwd)/stubs/facebook-auth/facebook-auth.js" } },
  "logsFolder": "$RUN_DIR/logs",
  "logLevel": "warn"
}
EOF
  # fs-files-adapter writes to ./files of the cwd: run from RUN_DIR. Start node itself in the
  # background (not a subshell) so that $! is the server's own pid.
  cd "$RUN_DIR"
  NODE_PATH="$PARSE_DIR/node_modules" node "$PARSE_DIR/node_modules/parse-server/bin/parse-server" \
    "$RUN_DIR/parse-config.json" >"$RUN_DIR/parse-server.out" 2>&1 </dev/null &
  echo $! >"$RUN_DIR/parse-server.pid"
  for _ in $(seq 1 240); do
    if curl -sf "http://127.0.0.1:$PARSE_PORT/parse/health" >/dev/null; then
      echo "parse-server up: http://127.0.0.1:$PARSE_PORT/parse (pid $(cat "$RUN_DIR/parse-server.pid"))"
      node "$PARSE_DIR/seed.js" "http://127.0.0.1:$PARSE_PORT/parse" "$PARSE_APP_ID" "$PARSE_MASTER_KEY" "$PARSE_DIR/seed"
      return 0
    fi
    kill -0 "$(cat "$RUN_DIR/parse-server.pid")" 2>/dev/null || break
    sleep 0.25
  done
  echo "parse-server did not come up; its output:" >&2
  tail -50 "$RUN_DIR/parse-server.out" >&2
  return 1
}

stop() {
  if [ -f "$RUN_DIR/parse-server.pid" ]; then
    pid=$(cat "$RUN_DIR/parse-server.pid")
    if kill "$pid" 2>/dev/null; then
      for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
      kill -9 "$pid" 2>/dev/null || true
    fi
    rm -f "$RUN_DIR/parse-server.pid"
  fi
  if [ -s "$PGDATA/postmaster.pid" ]; then
    as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w -t 30 stop >/dev/null || true
  fi
  rm -rf "$RUN_DIR"
}

case "${1:-}" in
  install) install ;;
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 install|start|stop" >&2; exit 2 ;;
esac
