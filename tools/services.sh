#!/usr/bin/env bash
# Starts (or stops) what the tests and the start talk to, all on 127.0.0.1:
# the Parse backend (backend/parse-backend.sh) and the replacement servers of stubs/ (README).
#   tools/services.sh install|start|stop
set -euo pipefail
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
PLACES_PORT=${PLACES_PORT:-18080}   # the app's setting places_server_url (override: -Dplaces.server=...)
PLACES_DIR=${PLACES_DIR:-/tmp/places-server}
SDK_PORT=${SDK_BACKEND_PORT:-18090}
SDK_RUN=${SDK_BACKEND_RUN_DIR:-/tmp/sdk-backend}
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
    # SDK backend replacement (stubs/com/jalvibex/backend): keeps what it receives in $SDK_RUN/store
    mkdir -p "$SDK_RUN"
    java "$ROOT/stubs/com/jalvibex/backend/SdkBackendServer.java" "$SDK_PORT" \
      "$ROOT/stubs/com/jalvibex/backend/apps.txt" "$SDK_RUN/store" >"$SDK_RUN/log" 2>&1 </dev/null &
    echo $! >"$SDK_RUN/pid"
    for _ in $(seq 60); do
      curl -s "http://127.0.0.1:$PLACES_PORT/maps/api/place/details/json" >/dev/null && break
      kill -0 "$(cat "$PLACES_DIR/server.pid")" 2>/dev/null || { cat "$PLACES_DIR/server.out" >&2; exit 1; }
      sleep 0.5
    done
    cat "$PLACES_DIR/server.out"
    for _ in $(seq 100); do (echo > "/dev/tcp/127.0.0.1/$SDK_PORT") 2>/dev/null && break; sleep 0.2; done
    ;;
  stop)
    bash "$ROOT/backend/parse-backend.sh" stop || true
    for pid in "$PLACES_DIR/server.pid" "$SDK_RUN/pid"; do
      if [ -f "$pid" ]; then kill "$(cat "$pid")" 2>/dev/null || true; rm -f "$pid"; fi
    done
    ;;
  *) echo "usage: $0 install|start|stop" >&2; exit 2 ;;
esac
