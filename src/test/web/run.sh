#!/usr/bin/env bash
# Checks the reader page in headless Chromium (apt: chromium; npm: playwright-core, installed
# outside the repo). Usage: bash src/test/web/run.sh [WORKDIR]   (default: a new temp folder)
set -euo pipefail
repo=$(cd "$(dirname "$0")/../../.." && pwd)
work=${1:-$(mktemp -d)}
mkdir -p "$work/root/book" "$work/shots" "$work/pw"
bash "$repo/reader-vendor.sh" "$work/assets"
bash "$repo/reader-fonts.sh" "$work/assets"
rm -rf "$work/root/reader"
cp -R "$repo/src/main/assets/reader" "$work/root/reader"
cp -R "$work/assets/reader/vendor" "$work/root/reader/vendor"
cp -R "$work/assets/reader/fonts" "$work/root/reader/fonts"
python3 "$repo/src/test/web/make-books.py" "$work/root/book"
[ -d "$work/pw/node_modules/playwright-core" ] ||
  (cd "$work/pw" && npm init -y >/dev/null && npm install --no-audit --no-fund playwright-core >/dev/null)
port=$((20000 + RANDOM % 20000))
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$work/root" >"$work/server.log" 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
cp "$repo/src/test/web/check.mjs" "$work/pw/check.mjs"
node "$work/pw/check.mjs" "http://127.0.0.1:$port" "$work/shots"
echo "screenshots: $work/shots"
