#!/usr/bin/env bash
# The start: launches MainActivity under Robolectric through the Flutter stand-in and sends, as the
# Dart side, the calls listed in the file given (one a line: channel method JSON-arguments).
# SMB_HOST / SMB_PORT point the SMB calls at a server (see scripts/samba.sh).
set -euo pipefail
cd "$(dirname "$0")"
calls=$(readlink -f "${1:?usage: start.sh CALLS_FILE}")
out=$(mvn -q -B -Dstyle.color=never test-compile 2>&1) || { echo "$out"; exit 1; }
cp="target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)"
exec java -cp "$cp" -Drobolectric.usePreinstrumentedJars=false -Drobolectric.createActivityContexts=true \
  --add-opens java.base/java.io=ALL-UNNAMED -Djava.library.path=target/native -Dcalls="$calls" \
  -Dsmb.host="${SMB_HOST:-127.0.0.1}" -Dsmb.port="${SMB_PORT:-4445}" \
  org.junit.runner.JUnitCore com.bririto.bririto.Start 2>&1 | grep -v -E '^\[Robolectric\] WARN|SLF4J'
