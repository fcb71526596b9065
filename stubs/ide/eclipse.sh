#!/bin/sh
# Starts the Eclipse 3.3 runtime with the samples plug-in, the stand-ins and the example plug-in,
# and opens the screen of a job: E1 queue wizard, E2 runtime resources wizard, E3 deploy action.
# Build first: mvn -q install -DskipTests (from the repository root). Needs a display (xvfb-run).
#   MQ_STANDIN_DATA  queue manager stand-in data (default target/run/mqdata, with QM1 and QM2)
#   SAMPLE_DB_HOME   where the example's database statements work (default target/run/db)
cd "$(dirname "$0")" || exit 1
PATH="$PWD/../db2cmd:$PATH"
MQ_STANDIN_DATA="${MQ_STANDIN_DATA:-$PWD/target/run/mqdata}"
SAMPLE_DB_HOME="${SAMPLE_DB_HOME:-$PWD/target/run/db}"
export PATH MQ_STANDIN_DATA SAMPLE_DB_HOME
[ -d "$MQ_STANDIN_DATA" ] || mkdir -p "$MQ_STANDIN_DATA/QM1" "$MQ_STANDIN_DATA/QM2"
exec java -cp "target/classes:$(cat target/classpath.txt)" com.example.samples.ide.launcher.Launcher "${1:-E1}"
