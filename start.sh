#!/usr/bin/env bash
# Builds the app, starts the stand-in server on this machine (port 443), runs the app's launcher
# against it, then stops the server.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64
quiet() { "$@" 2>&1 | { grep -v '^WARNING' || true; }; }
quiet mvn -q -B test-compile
mkdir -p target/server-data
"$JAVA_HOME/bin/java" -cp target/test-classes server.StandInServer target/server-data 443 &
server=$!
trap 'kill $server' EXIT
quiet mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
