#!/usr/bin/env bash
# Starts the stand-in API server (stubs/, for running and testing the app here) in the foreground
# on 127.0.0.1:PORT (default 8080). An optional second argument sets the access token lifetime in seconds.
cd "$(dirname "$0")/.." && mvn -q -o test-compile && exec mvn -q -o exec:java -Dexec.mainClass=ir.dordavia.stub.StubMainKt -Dexec.classpathScope=test -Dexec.args="${1:-8080} ${2:-3600}"
