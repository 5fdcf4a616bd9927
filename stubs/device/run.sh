#!/usr/bin/env bash
# Stand-in for a phone and the host it runs on (README "Run the app"): builds the app if needed, starts the
# stand-in game server on 127.0.0.1, then RunWarsApp and MainActivity under Robolectric with the API base URL
# set to that server, and plays the phone from commands read from standard input, or from the file given as
# the first argument (PhoneSession.kt lists them). The server's console (the sign-in code) shows here too.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
APP="$ROOT/app/target"

# Build (Maven compiles only what changed) and write the test class path of the app.
mvn -q -f "$ROOT/pom.xml" -pl app -am test-compile dependency:build-classpath \
  -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath >&2

PORT="${RUNWARS_PORT:-8765}"
SERVER_PID=""
trap '[ -n "$SERVER_PID" ] && kill "$SERVER_PID" 2>/dev/null || true' EXIT
"$ROOT/stubs/server/run.sh" "$PORT" &
SERVER_PID=$!

java -Xmx4g -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$APP/native" \
  -Drunwars.apiBaseUrl="http://127.0.0.1:$PORT/v1" \
  -cp "$APP/test-classes:$APP/classes:$(cat "$APP/test.classpath")" \
  ai.dalvetor.runwars.phone.PhoneSession "$@"
