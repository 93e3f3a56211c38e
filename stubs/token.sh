#!/bin/bash
# Stand-in for the smart-card token (a device, not rebuilt): a SoftHSM2 token "firma" (PIN 12345678)
# holding a signer key and certificate issued by a test CA, made in DIR. Also leaves there the CA
# (ca.pem, ca.key), a TSA certificate (tsa.pem, tsa.key, EKU timeStamping) and writes
# HOME_DIR/.civilia_default_pksc11.config naming the SoftHSM2 module. For the trust jobs it writes
# tsl.xml (a trusted list holding the CA) and ca.crl (the CA's empty DER CRL; after
# "openssl ca -config ca.cnf -revoke signer.pem" the same gencrl lines list the signer). For the
# TSA's https listener: tls.p12 (key and certificate for TSA_HOST, password changeit), truststore.p12
# (the test CA, no password) and hosts (TSA_HOST at 127.0.0.1, for -Djdk.net.hosts.file).
# Usage: stubs/token.sh DIR [HOME_DIR]    then: export SOFTHSM2_CONF=DIR/softhsm2.conf
# CRL_HTTP (default http://localhost:18080/ca.crl) and CRL_LDAP (default
# ldap://localhost:3389/cn=TestCA?certificateRevocationList;binary) are the signer's CRL
# distribution points.
set -euo pipefail
DIR=$(mkdir -p "$1" && cd "$1" && pwd)
HOME_DIR=$(mkdir -p "${2:-$HOME}" && cd "${2:-$HOME}" && pwd)
MODULE=/usr/lib/softhsm/libsofthsm2.so
CRL_HTTP=${CRL_HTTP:-http://localhost:18080/ca.crl}
CRL_LDAP=${CRL_LDAP:-ldap://localhost:3389/cn=TestCA?certificateRevocationList;binary}
TSA_HOST=${TSA_HOST:-marte.infocert.it}
PIN=12345678
cd "$DIR"
rm -rf tokens && mkdir -p tokens
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > softhsm2.conf
export SOFTHSM2_CONF=$DIR/softhsm2.conf

# Test CA, signer (nonRepudiation, CRL distribution points) and TSA (critical EKU timeStamping).
cat > openssl.cnf <<CNF
[ca_ext]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
[signer_ext]
basicConstraints = CA:false
keyUsage = critical, nonRepudiation
authorityKeyIdentifier = keyid
crlDistributionPoints = URI:$CRL_HTTP, URI:$CRL_LDAP
[tsa_ext]
basicConstraints = CA:false
keyUsage = critical, digitalSignature
extendedKeyUsage = critical, timeStamping
[tls_ext]
basicConstraints = CA:false
extendedKeyUsage = serverAuth
subjectAltName = DNS:$TSA_HOST
CNF
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 -sha256 \
    -subj "/C=IT/O=Security Test/CN=Test CA" -extensions ca_ext -config <(cat /etc/ssl/openssl.cnf openssl.cnf) 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout signer.key -out signer.csr -subj "/C=IT/O=Security Test/CN=Mario Rossi/serialNumber=IT:RSSMRA80A01H501U" 2>/dev/null
openssl x509 -req -in signer.csr -CA ca.pem -CAkey ca.key -set_serial 4097 -days 1825 -sha256 \
    -extfile openssl.cnf -extensions signer_ext -out signer.pem 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout tsa.key -out tsa.csr -subj "/C=IT/O=Security Test/CN=Test TSA" 2>/dev/null
openssl x509 -req -in tsa.csr -CA ca.pem -CAkey ca.key -set_serial 4098 -days 1825 -sha256 \
    -extfile openssl.cnf -extensions tsa_ext -out tsa.pem 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout tls.key -out tls.csr -subj "/C=IT/O=Security Test/CN=$TSA_HOST" 2>/dev/null
openssl x509 -req -in tls.csr -CA ca.pem -CAkey ca.key -set_serial 4099 -days 1825 -sha256 \
    -extfile openssl.cnf -extensions tls_ext -out tls.pem 2>/dev/null
openssl pkcs12 -export -in tls.pem -inkey tls.key -certfile ca.pem -passout pass:changeit -out tls.p12
# The trust store is read without a password, so its certificate is stored unencrypted.
rm -f truststore.p12 && keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
    -importcert -noprompt -alias testca -file ca.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 $TSA_HOST" > hosts
openssl pkcs8 -topk8 -nocrypt -in signer.key -out signer8.pem
openssl x509 -in signer.pem -outform DER -out signer.der
openssl x509 -in ca.pem -outform DER -out ca.der

# Trusted list and CRL of the test CA.
rm -f index.txt* && touch index.txt && echo 1000 > crlnumber
printf '[ca]\ndefault_ca = test\n[test]\ndatabase = index.txt\ncrlnumber = crlnumber\ndefault_md = sha256\ndefault_crl_days = 30\ncertificate = ca.pem\nprivate_key = ca.key\n' > ca.cnf
openssl ca -config ca.cnf -gencrl -out ca.crl.pem 2>/dev/null && openssl crl -in ca.crl.pem -outform DER -out ca.crl
printf '<?xml version="1.0" encoding="UTF-8"?>\n<TrustServiceStatusList xmlns="http://uri.etsi.org/02231/v2#"><TrustServiceProviderList><TrustServiceProvider><TSPServices><TSPService><ServiceInformation><ServiceDigitalIdentity><DigitalId><X509Certificate>%s</X509Certificate></DigitalId></ServiceDigitalIdentity></ServiceInformation></TSPService></TSPServices></TrustServiceProvider></TrustServiceProviderList></TrustServiceStatusList>\n' \
    "$(base64 -w0 ca.der)" > tsl.xml

# The token: DS_IAIK_DeviceService drops a serial above Long.MAX_VALUE (hex starting 8-f).
for attempt in $(seq 1 20); do
  softhsm2-util --init-token --free --label firma --so-pin 87654321 --pin $PIN >/dev/null
  SERIAL=$(softhsm2-util --show-slots | awk '/Serial number:/{s=$3} /Label: *firma *$/{print s; exit}')
  case "$SERIAL" in
    [0-7]*) break ;;
    *) softhsm2-util --delete-token --serial "$SERIAL" >/dev/null ;;
  esac
done
softhsm2-util --import signer8.pem --token firma --label firma --id 01 --pin $PIN >/dev/null
pkcs11-tool --module $MODULE --token-label firma --login --pin $PIN \
    --write-object signer.der --type cert --id 01 --label firma >/dev/null 2>&1
echo "$SERIAL" > serial.txt

mkdir -p "$HOME_DIR"
echo "kernel.ds.driver.pkcs11.list=$MODULE" > "$HOME_DIR/.civilia_default_pksc11.config"
echo "token firma serial $SERIAL in $DIR (SOFTHSM2_CONF=$DIR/softhsm2.conf)"
