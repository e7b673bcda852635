#!/usr/bin/env bash
# Runs the server stand-in (stubs/server) in the foreground; Maven starts it asynchronously before the tests.
cd "$(dirname "$0")/.."
out=${1:-target}
pass=${2:-changeit}
exec java -Dstub.keystore=target/stub-keystore.jks -Dstub.pass="$pass" stubs/server/StubServer.java
