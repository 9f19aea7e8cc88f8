#!/usr/bin/env bash
# Runs the program on this machine with its stand-ins: a loopback-only network namespace holding a veth pair
# (so that the dealer repository's UDP discovery has a broadcast network), the backend stand-in, the sign-in
# stand-ins, Xvfb, then the launcher. Run from the project root after the build; DISPLAY may name an existing X server instead of Xvfb.
# Sign-in: certificates made in SIGNIN_CERTS (default target/signin-certs) for the users dealer1 (granted) and
# visitor (refused); SIGNIN_USER (default dealer1) chooses whose certificate the store stand-in holds.
# Settings: STANDIN_DATA (stand-in data folder, default target/standin-data), STANDIN_OPTS (stand-in options),
# JAVA_OPTS (program JVM options).
set -eu
cd "$(dirname "$0")/.."
exec unshare -n bash -c '
set -eu
ip link set lo up
ip link add v0 type veth peer name v1
ip addr add 10.9.0.1/24 brd + dev v0
ip addr add 10.9.0.2/24 brd + dev v1
ip link set v0 up
ip link set v1 up
DATA="${STANDIN_DATA:-target/standin-data}"
# the update server holds at least the built version, the one the program runs
mkdir -p "$DATA/updates"
[ -n "$(ls "$DATA/updates")" ] || for jar in dist/lsf-*.jar; do cp "$jar" "$DATA/updates/${jar#dist/lsf-}"; done
java -jar stubs/backend/target/backend-standin.jar --data "$DATA" --repository-bind 0.0.0.0 ${STANDIN_OPTS:-} &
STANDIN=$!
# sign-in: certificates, the sign-in server on this machine, and the Windows-MY store stand-in for the program
CERTS="${SIGNIN_CERTS:-target/signin-certs}"
[ -f "$CERTS/server.p12" ] || bash stubs/signin/make-certs.sh "$CERTS" dealer1 visitor >/dev/null 2>&1
java -cp stubs/signin/target/signin-standin.jar stubs.signin.SignInServer "$CERTS" dealer1 &
SIGNIN=$!
trap "kill $STANDIN $SIGNIN" EXIT
sleep 2
SIGNIN_JVM="-Djava.security.properties=stubs/signin/java.security -Djdk.net.hosts.file=stubs/signin/hosts -Djavax.net.ssl.trustStore=$CERTS/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Dsignin.keystore=$CERTS/user-${SIGNIN_USER:-dealer1}.p12 -Dsignin.keystore.password=changeit"
RUN="java --add-exports=java.base/sun.security.validator=ALL-UNNAMED --add-exports=java.base/sun.security.provider.certpath=ALL-UNNAMED --add-exports=java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED -Dversion.toolbox=MapToolbox $SIGNIN_JVM ${JAVA_OPTS:-} -cp dist/launcher.jar:stubs/signin/target/signin-standin.jar net.alremex.appshop.renault.launcher.MainLauncher"
if [ -n "${DISPLAY:-}" ]; then $RUN; else xvfb-run -a -s "-screen 0 1280x900x24" $RUN; fi
'
