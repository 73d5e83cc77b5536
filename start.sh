#!/usr/bin/env bash
# Starts the app as its host does: builds it, starts the MQTT broker and the stand-in cloud on this
# machine, boots the app under Robolectric and drives it from stdin (see README.md).
# Options are passed to the stand-in cloud, e.g. --user 13800000000:secret:Tom
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
CP="target/test-classes:target/classes:$(cat target/cp.txt)"
printf 'listener 18830 127.0.0.1\nallow_anonymous true\n' > target/mosquitto.conf
mosquitto -c target/mosquitto.conf > target/mosquitto.log 2>&1 &
BROKER=$!
java -cp "$CP" standin.cloud.CloudServer --port 8765 --broker tcp://127.0.0.1:18830 "$@" > target/cloud.log 2>&1 &
CLOUD=$!
trap 'kill $BROKER $CLOUD 2>/dev/null' EXIT
sleep 1
kill -0 $CLOUD 2>/dev/null || { cat target/cloud.log >&2; exit 1; }
echo "stand-in cloud log (SMS codes): target/cloud.log" >&2
java -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
    -Dtelnetor.broker=tcp://127.0.0.1:18830 -Dtelnetor.control_broker=tcp://127.0.0.1:18830 -Dtelnetor.wechat_api=http://127.0.0.1:8765/ -Dtelnetor.version_url=http://127.0.0.1:8765/download/ver.txt \
    -cp "$CP" org.junit.runner.JUnitCore cn.com.telnetor.AppLauncher
