#!/usr/bin/env bash
# Starts (or stops) what the tests and the start talk to, all on 127.0.0.1:
# the Parse backend (backend/parse-backend.sh) and the replacement servers of stubs/ (README).
#   tools/services.sh install|start|stop
set -euo pipefail
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
PLACES_PORT=${PLACES_PORT:-18080}   # the app's setting places_server_url (override: -Dplaces.server=...)
PLACES_DIR=${PLACES_DIR:-/tmp/places-server}
case "${1:-}" in
  install)
    command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] \
      || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res; }
    command -v mvn >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q maven; }
    bash "$ROOT/backend/parse-backend.sh" install
    ;;
  start)
    bash "$ROOT/backend/parse-backend.sh" start
    mkdir -p "$PLACES_DIR"
    java "$ROOT/stubs/places/PlacesServer.java" "$PLACES_PORT" "$ROOT/stubs/places/places.txt" \
      >"$PLACES_DIR/server.out" 2>&1 </dev/null &
    echo $! >"$PLACES_DIR/server.pid"
    for _ in $(seq 60); do
      curl -s "http://127.0.0.1:$PLACES_PORT/maps/api/place/details/json" >/dev/null && break
      kill -0 "$(cat "$PLACES_DIR/server.pid")" 2>/dev/null || { cat "$PLACES_DIR/server.out" >&2; exit 1; }
      sleep 0.5
    done
    cat "$PLACES_DIR/server.out"
    ;;
  stop)
    bash "$ROOT/backend/parse-backend.sh" stop || true
    if [ -f "$PLACES_DIR/server.pid" ]; then
      kill "$(cat "$PLACES_DIR/server.pid")" 2>/dev/null || true; rm -f "$PLACES_DIR/server.pid"
    fi
    ;;
  *) echo "usage: $0 install|start|stop" >&2; exit 2 ;;
esac
