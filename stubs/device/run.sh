#!/usr/bin/env bash
# Stand-in for a phone and the host it runs on (README "Run the app"): builds the app if needed, then runs
# PhoneSession, which starts the stand-in game server on 127.0.0.1 and RunWarsApp and MainActivity under
# Robolectric, and plays the phone from commands read from standard input, or from the file given as the
# first argument. The server's console (the sign-in code) shows in this terminal.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
APP="$ROOT/app/target"

# Build (Maven compiles only what changed) and write the app's test class path.
mvn -q -B -f "$ROOT/pom.xml" -pl app -am test-compile dependency:build-classpath \
  -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath </dev/null >&2

exec java -Xmx4g -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$APP/native" \
  -cp "$APP/test-classes:$APP/classes:$(cat "$APP/test.classpath")" \
  ai.dalvetor.runwars.phone.PhoneSession "$@"
