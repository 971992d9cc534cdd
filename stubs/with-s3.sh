#!/usr/bin/env bash
# Runs a command beside MinIO's stand-in (s3rver, from stubs/package.json) on 127.0.0.1:9000,
# and stops the stand-in whatever the command's result. Usage: bash stubs/with-s3.sh mvn -B test
set -eu
cd "$(dirname "$0")"
npm ci --no-audit --no-fund >/dev/null
setsid npm start &
s3=$!
trap 'kill -- -$s3 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
  (exec 3<>/dev/tcp/127.0.0.1/9000) 2>/dev/null && break
  sleep 0.5
done
cd ..
"$@"
