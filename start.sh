#!/bin/bash
# Starts the app: the stub server on 127.0.0.1, then the app's LauncherActivity under Robolectric
# (its host here) pointed at that server; saves a picture of the start screen and stops the server.
# Usage: ./start.sh [port]   (the picture goes to target/start.png)
set -e
cd "$(dirname "$0")"
port=${1:-8089}

mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
java -cp "target/classes:$(cat target/classpath.txt)" server.StubServer "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 50); do
    (echo > /dev/tcp/127.0.0.1/"$port") 2>/dev/null && break
    sleep 0.2
done

mvn -B -q surefire:test -Dtest=LauncherStart -Dveldevex.endpoint="http://127.0.0.1:$port" \
    -Dstart.picture="$PWD/target/start.png"
