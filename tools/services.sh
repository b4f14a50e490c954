#!/usr/bin/env bash
# Starts (or stops) what the tests and the start talk to, all on 127.0.0.1:
# the Parse backend (backend/parse-backend.sh) and the replacement servers of stubs/ (README).
#   tools/services.sh install|start|stop
set -euo pipefail
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
case "${1:-}" in
  install)
    command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] \
      || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res; }
    command -v mvn >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q maven; }
    bash "$ROOT/backend/parse-backend.sh" install
    ;;
  start)
    bash "$ROOT/backend/parse-backend.sh" start
    ;;
  stop)
    bash "$ROOT/backend/parse-backend.sh" stop || true
    ;;
  *) echo "usage: $0 install|start|stop" >&2; exit 2 ;;
esac
