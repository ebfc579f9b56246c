#!/usr/bin/env bash
# Starts the reporting server stand-in on this machine (port 8765, serving stubs/server-data, storing the reports it
# receives in target/received) and Main pointed at it through the fus.config.url setting. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" stubs.ReportingServerStubKt stubs/server-data 8765 target/received &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
until (exec 3<>/dev/tcp/localhost/8765) 2>/dev/null; do sleep 0.2; done
java -Dfus.config.url=http://localhost:8765/config/v4/FUS/FUSC.json -cp "$CP" com.jetbrains.fus.reporting.MainKt
