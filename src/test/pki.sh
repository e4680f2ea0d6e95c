#!/usr/bin/env bash
# Makes a test PKI in directory $1: the CA "Test CA" with its signing policy and CRL,
# a host credential for localhost, users (good, revoked, outside the policy), and a
# second CA that nothing trusts with one user. certificates/ is the CA directory.
set -e
mkdir -p "$1/certificates" && cd "$1"
ca() { # name subject
  openssl req -x509 -newkey rsa:2048 -nodes -keyout $1key.pem -subj "$2" -days 365 -out $1.pem 2>/dev/null
}
cert() { # name subject ca
  openssl genrsa -traditional -out $1key.pem 2048 2>/dev/null
  openssl req -new -key $1key.pem -subj "$2" | openssl x509 -req -CA $3.pem -CAkey $3key.pem \
    -CAcreateserial -days 365 -out $1.pem 2>/dev/null
}
ca ca "/C=US/O=Test/CN=Test CA"
ca rogueca "/C=US/O=Rogue/CN=Rogue CA"
cert host "/C=US/O=Test/CN=localhost" ca
cert user "/C=US/O=Test/CN=user" ca
cert revoked "/C=US/O=Test/CN=revoked" ca
cert outsider "/C=US/O=Other/CN=outsider" ca
cert rogue "/C=US/O=Rogue/CN=rogue" rogueca
cat user.pem userkey.pem ca.pem > usercred.pem && chmod 600 usercred.pem

printf '[ca]\ndefault_ca=d\n[d]\ndatabase=index.txt\ncertificate=ca.pem\nprivate_key=cakey.pem\ndefault_md=sha256\ndefault_crl_days=365\n' > ca.cnf
: > index.txt
openssl ca -config ca.cnf -revoke revoked.pem 2>/dev/null
openssl ca -config ca.cnf -gencrl -out crl.pem 2>/dev/null

hash=$(openssl x509 -subject_hash -noout -in ca.pem)
cp ca.pem certificates/$hash.0
echo "file:$PWD/crl.pem" > certificates/$hash.crl_url
cat > certificates/$hash.signing_policy <<POLICY
access_id_CA X509 '/C=US/O=Test/CN=Test CA'
pos_rights globus CA:sign
cond_subjects globus '"/C=US/O=Test/*"'
POLICY
