#!/usr/bin/env bash
# Starts stubs/BankServer.java (127.0.0.1:9090) and the gateway (port 8080) with stubs/stub.properties, which points
# every bank at it, and test keys, made in stubs/keys/ where absent.
set -eu
cd "$(dirname "$0")/.."
K=stubs/keys
mkdir -p $K
for k in alipay-app alipay cmb; do
	[ -f $K/$k.pem ] || openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out $K/$k.pem
done
for k in merchant bank; do
	[ -f $K/boc-$k.p12 ] || keytool -genkeypair -keyalg RSA -alias $k -dname CN=$k -validity 3650 -storetype PKCS12 \
		-keystore $K/boc-$k.p12 -storepass 123456
done
[ -f $K/boc-bank.cer ] || keytool -exportcert -rfc -alias bank -keystore $K/boc-bank.p12 -storepass 123456 -file $K/boc-bank.cer
private() { sed '/-----/d' $K/$1.pem | tr -d '\n'; }
public() { openssl pkey -in $K/$1.pem -pubout | sed '/-----/d' | tr -d '\n'; }
SETTINGS=$(sed '/^#/d; s/^/-D/' stubs/stub.properties)

java $SETTINGS -DStubAlipayAppPublicKey=$(public alipay-app) -DStubAlipayPrivateKey=$(private alipay) stubs/BankServer.java &
trap "kill $!" EXIT
ls target/recharge-gateway-*.jar >/dev/null 2>&1 || mvn -B -q package -DskipTests
java $SETTINGS -DBankAlipayPrivateKey=$(private alipay-app) -DBankAlipayPublicKey=$(public alipay) \
	-DBankCmbPublicKey=$(public cmb) -jar target/recharge-gateway-1.0.jar
