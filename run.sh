#!/usr/bin/env bash
# The start: builds the module and runs the platform stand-in's runner (stubs/) with the given
# arguments. Java settings such as -Ddb.url=... go in JAVA_OPTS.
set -e
root="$(cd "$(dirname "$0")" && pwd)"
mvn -q -B -f "$root/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$root/target/classpath.txt" >&2
exec java ${JAVA_OPTS:-} -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" kd.bos.runner.Runner "$@"
