#!/usr/bin/env bash
# The app's start: brings up the services, launches MainActivity under Robolectric (src/test/java/.../AppLauncher),
# prints what its screen shows and writes target/start/main.png; stops the services after.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/services.sh install
trap 'bash tools/services.sh stop' EXIT
bash tools/services.sh start
mvn -B test -Dtest=AppLauncher
