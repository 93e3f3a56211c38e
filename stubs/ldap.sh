#!/bin/bash
# Stand-in for the CA's LDAP directory (a server, not rebuilt): Debian's slapd on this machine,
# serving entry cn=TestCA whose certificateRevocationList;binary is the given DER CRL, the ldap
# CRL distribution point of stubs/token.sh's signer.
# Usage: stubs/ldap.sh start DIR [PORT] | stubs/ldap.sh crl DIR CRL_FILE [PORT] | stubs/ldap.sh stop DIR
set -euo pipefail
ACTION=$1
DIR=$(mkdir -p "$2" && cd "$2" && pwd)
case "$ACTION" in
start)
  PORT=${3:-3389}
  [ -f "$DIR/slapd.pid" ] && kill "$(cat "$DIR/slapd.pid")" 2>/dev/null && sleep 1
  rm -rf "$DIR/db" && mkdir -p "$DIR/db"
  cat > "$DIR/slapd.conf" <<CONF
include /etc/ldap/schema/core.schema
pidfile $DIR/slapd.pid
modulepath /usr/lib/ldap
moduleload back_mdb
database mdb
suffix "cn=TestCA"
rootdn "cn=admin,cn=TestCA"
rootpw secret
directory $DIR/db
access to * by * read
CONF
  /usr/sbin/slapd -f "$DIR/slapd.conf" -h "ldap://localhost:$PORT/"
  for i in $(seq 1 50); do
    ldapsearch -x -H "ldap://localhost:$PORT/" -b "" -s base >/dev/null 2>&1 && break
    sleep 0.2
  done
  printf 'dn: cn=TestCA\nobjectClass: cRLDistributionPoint\ncn: TestCA\n' |
    ldapadd -x -H "ldap://localhost:$PORT/" -D "cn=admin,cn=TestCA" -w secret >/dev/null
  ;;
crl)
  PORT=${4:-3389}
  printf 'dn: cn=TestCA\nchangetype: modify\nreplace: certificateRevocationList;binary\ncertificateRevocationList;binary:< file://%s\n' \
    "$(cd "$(dirname "$3")" && pwd)/$(basename "$3")" |
    ldapmodify -x -H "ldap://localhost:$PORT/" -D "cn=admin,cn=TestCA" -w secret >/dev/null
  ;;
stop)
  [ -f "$DIR/slapd.pid" ] && kill "$(cat "$DIR/slapd.pid")" 2>/dev/null; rm -f "$DIR/slapd.pid"
  ;;
esac
