#!/usr/bin/env bash
# Android build steps Maven has no plugin for (called from pom.xml).
#   aars <target>            unpack each copied AAR to <target>/aars/<name>/ and its classes.jar to <target>/aar-jars/<name>.jar,
#                            and Android's org.apache.http.legacy classes to <target>/aar-jars/org.apache.http.legacy.jar
#   res <target> <framework> aapt: R.java for the app, its library namespaces and every AAR with resources, and
#                            the resource APK Robolectric reads; the web-services stand-in's TLS key; then the C stand-ins in stubs/native into <target>/native,
#                            and <target>/android-data, the data directory (ANDROID_DATA) of the tests and the start
set -euo pipefail
cmd=$1 target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
case "$cmd" in
aars)
  mkdir -p "$target/aars" "$target/aar-jars"
  for aar in "$target"/aar-files/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out="$target/aars/$name"
    if [ ! -d "$out" ] || [ "$aar" -nt "$out" ]; then
      rm -rf "$out"; mkdir -p "$out"
      (cd "$out" && unzip -qo "$aar")
    fi
    if [ -f "$out/classes.jar" ]; then cp -u "$out/classes.jar" "$target/aar-jars/$name.jar"; fi
    for lib in "$out"/libs/*.jar; do
      if [ -e "$lib" ]; then cp -u "$lib" "$target/aar-jars/$name-$(basename "$lib")"; fi
    done
  done
  # org.apache.http.legacy: Android's Apache HTTP client (with its system-proxy route planner) and commons-logging
  legacy="$target/aar-jars/org.apache.http.legacy.jar"
  for all in "$target"/legacy-files/android-all-*.jar; do
    [ -e "$all" ] && [ ! -f "$legacy" ] || continue
    rm -rf "$target/legacy"; mkdir -p "$target/legacy"
    (cd "$target/legacy" && unzip -qo "$all" 'org/apache/http/*' 'org/apache/commons/logging/*' && jar cf "$legacy" org)
  done
  ;;
res)
  framework=$3
  packages="com.example.zyghfeedback:com.telnodex.zyadaggregate.zyagifly:com.telnodex.zyadaggregate.zyagmi.zyagadview"
  resdirs=()
  for dir in "$target"/aars/*/; do
    [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && packages="$packages:$p"
    fi
  done
  assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
  rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
    "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages"
  # the web-services stand-in's TLS key (for the https hosts the code calls) and a trust store holding its certificate
  if [ ! -f "$target/webservices-trust.p12" ]; then
    rm -f "$target/webservices.p12" "$target/webservices.crt"
    keytool -genkeypair -alias webservices -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
      -keystore "$target/webservices.p12" -storepass webservices -keypass webservices -dname "CN=web services stand-in" \
      -ext "SAN=dns:api.fanyi.baidu.com,dns:fanyi.youdao.com,dns:localhost" >/dev/null
    keytool -exportcert -alias webservices -keystore "$target/webservices.p12" -storepass webservices \
      -file "$target/webservices.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias webservices -file "$target/webservices.crt" -storetype PKCS12 \
      -keystore "$target/webservices-trust.p12" -storepass webservices >/dev/null 2>&1
  fi
  jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  mkdir -p "$target/native" "$target/android-data"
  for c in "$base"/stubs/native/*.c; do
    [ -e "$c" ] || continue
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$(basename "$c" .c).so" "$c" -lm
  done
  ;;
esac
