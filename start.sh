#!/usr/bin/env bash
# The start command: starts the loopback file server of stubs/ with its sample files, runs the app
# under Robolectric (its Android host here) through CustomApplication and MainActivity, then plays
# JavaScript's part (src/test/java/com/calletro/app/AppStartExample.kt) and prints what comes back.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v nginx >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res nginx-light >/dev/null
fi
nginx -e stderr -p "$PWD/stubs/fileserver" -c nginx.conf &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
rm -f target/start-example.txt
mvn -B -q test -Dtest=AppStartExample -Dsurefire.failIfNoSpecifiedTests=false > target/start-example.log 2>&1 \
  || { tail -50 target/start-example.log; exit 1; }
cat target/start-example.txt
