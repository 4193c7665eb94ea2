#!/usr/bin/env bash
# Runs the tests (Maven arguments may follow, e.g. -Dtest=AppStart) in a network namespace of
# their own that has only the loopback: the app's discovery, sweeps and stand-ins then reach
# nothing but this machine. What Maven needs is fetched first, since the namespace has no network.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -DskipTests
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
exec unshare -n bash -c 'ip link set lo up && mvn -o -B test "$@"' bash "$@"
