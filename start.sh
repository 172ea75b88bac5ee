#!/usr/bin/env bash
# Starts the app: the backend stand-in (stubs/backend/server.py) on this machine, then the app's
# launcher under Robolectric (AppHost), which prints each screen it reaches.
#   ./start.sh [seconds]     (extra server options in BACKEND_OPTS, e.g. "--min-version 9.0")
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/backend/server.py ${BACKEND_OPTS:-} &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=AppHost -Dhost.seconds="${1:-20}" -Dsurefire.failIfNoSpecifiedTests=false
