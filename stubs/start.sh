#!/usr/bin/env bash
# The README's start: the stub API on 127.0.0.1 and the app under Robolectric pointed at it.
# Usage: bash stubs/start.sh [GAP_NUMBER PASSWORD]
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
python3 stubs/api_server.py --host 127.0.0.1 --port 0 >"$log" 2>&1 &
stub=$!
trap 'kill $stub' EXIT
until grep -q "stub API on" "$log"; do sleep 0.2; done
url=$(sed -n 's/^stub API on //p' "$log")
echo "stub API: $url"
mvn -B -ntp -q test -Dtest=StartApp -Dmaven.test.redirectTestOutputToFile=false -Dhomeschool.api.url="$url" \
  -Dstart.gapNumber="${1:-}" -Dstart.password="${2:-}"
