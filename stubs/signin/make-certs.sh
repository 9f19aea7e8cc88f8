#!/usr/bin/env bash
# Stand-in certificates for the sign-in: a CA with an issuer name the program accepts, the sign-in server's
# certificate (server.p12), the CA alone (truststore.p12), and for each uid a dealer's certificate whose subject
# carries that uid as its last part (user-<uid>.p12). All PKCS#12, password changeit.
# Usage: make-certs.sh DIR uid...
set -eu
DIR=$1; shift; P=changeit
mkdir -p "$DIR"; cd "$DIR"
rm -f *.p12 *.csr *.crt
K="keytool -storetype PKCS12 -storepass $P -keypass $P"
$K -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity 3650 \
   -dname "CN=Class 2 Authentication CA, O=Vectury" -ext bc:c
$K -exportcert -rfc -keystore ca.p12 -alias ca -file ca.crt
$K -importcert -noprompt -keystore truststore.p12 -alias ca -file ca.crt
sign() { # store alias dname [ext]
  $K -genkeypair -keystore "$1" -alias "$2" -keyalg RSA -keysize 2048 -validity 3650 -dname "$3"
  $K -certreq -keystore "$1" -alias "$2" -file "$2.csr"
  $K -gencert -keystore ca.p12 -alias ca -infile "$2.csr" -outfile "$2.crt" -rfc -validity 3650 ${4:-}
  $K -importcert -noprompt -keystore "$1" -alias ca -file ca.crt
  $K -importcert -keystore "$1" -alias "$2" -file "$2.crt"
}
sign server.p12 server "CN=auth.service.example, O=Stand-in" "-ext san=dns:auth.service.example"
for uid in "$@"; do
  sign "user-$uid.p12" "$uid" "CN=Dealer $uid, O=Stand-in dealer, UID=$uid"
done
rm -f *.csr *.crt
