#!/usr/bin/env bash
# Starts the backend replacement on a free port of 127.0.0.1 and launches the app under Robolectric
# against it (src/test/java/com/tallavex/genie/StartApp.kt): screenshot in target/start/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
python3 stubs/backend.py --port "${PORT:-0}" >"$log" 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null || true' EXIT
for _ in $(seq 50); do grep -q 'listening on' "$log" && break; sleep 0.1; done
server=$(grep -o 'http://127.0.0.1:[0-9]*' "$log" | head -1)
echo "backend: $server (seeded users in stubs/seed.json)"
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dgenie.server="$server"
