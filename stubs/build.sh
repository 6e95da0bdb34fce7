#!/usr/bin/env bash
# Build steps with no Maven plugin here: the AARs' classes, the resource file (Debian's aapt),
# the SIP engine stand-in libbaresip.so (gcc) and the stand-in backend's certificate (keytool).
set -euo pipefail
target=$1 framework=$2 javahome=$3 host=$4
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/native" "$target/stub" "$target/aar-x"
for aar in "$target"/aars/*.aar; do
  out=$target/classes
  case $(basename "$aar") in monitor-*) out=$target/test-classes ;; esac
  unzip -o -q "$aar" classes.jar -d "$target/aar-x"
  unzip -o -q "$target/aar-x/classes.jar" -d "$out"
done
aapt package -f -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" -A "$root/src/main/assets" \
  -I "$framework" -F "$target/resources.ap_"
gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
  "$root/stubs/sip/baresip.c" -o "$target/native/libbaresip.so" -lpthread
cd "$target/stub"
if [ ! -f truststore.p12 ]; then
  rm -f keystore.p12 stub.cer
  "$javahome/bin/keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=$host" -ext "SAN=dns:$host" -keystore keystore.p12 -storetype PKCS12 \
    -storepass changeit -keypass changeit
  "$javahome/bin/keytool" -exportcert -alias stub -keystore keystore.p12 -storepass changeit -file stub.cer
  "$javahome/bin/keytool" -importcert -noprompt -alias stub -file stub.cer -keystore truststore.p12 \
    -storetype PKCS12 -storepass changeit
fi
