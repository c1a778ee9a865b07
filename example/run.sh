#!/usr/bin/env bash
# Starts the Riak and Facebook Graph stand-ins of stubs/ on this machine, runs example/Example.java
# against them (give an access token of stubs/graph_data.json to use another user), then stops them.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
python3 stubs/riak_stub.py --pb-port 18087 --http-port 18098 & riak=$!
python3 stubs/graph_stub.py --port 18099 --data stubs/graph_data.json \
  --app-id APP_ID_PLACEHOLDER --app-secret APP_SECRET_PLACEHOLDER 2>/dev/null & graph=$!
trap 'kill $riak $graph' EXIT
sleep 1
java -cp "target/classes:$(cat target/classpath.txt)" -Ddna.riak.pb-port=18087 -Ddna.riak.http-port=18098 \
  -Ddna.facebook.graph-schema=http -Ddna.facebook.graph-host=127.0.0.1:18099 example/Example.java "$@"
