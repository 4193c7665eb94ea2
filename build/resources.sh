#!/usr/bin/env bash
# Unpacks the AAR libraries, runs Debian's aapt over the app's and the libraries' resources
# to make R and resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$base/src/main/assets"
res=() ; pkgs=()
for aar in "$t"/libs/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf "$aar"); fi
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); pkgs+=("$pkg"); fi
done
rm -rf "$t/classes/META-INF"
# AARs that only the tests use (Robolectric's androidx.test): their classes go to the test classes.
mkdir -p "$t/test-classes"
for aar in "$t"/test-libs/*.aar; do
  [ -f "$aar" ] || continue
  d="$t/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf "$aar"); fi
  [ -f "$d/classes.jar" ] && (cd "$t/test-classes" && jar xf "$d/classes.jar")
done
rm -rf "$t/test-classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$extra" -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.quabevan.app
P
# The cloud stand-in's key and certificate, for every host name that the hosts file sends to it.
cp "$base/stubs/servers/hosts" "$t/hosts"
if [ ! -f "$t/cloud.jks" ]; then
  san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$t/hosts")
  keytool -genkeypair -keystore "$t/cloud.jks" -storepass changeit -keypass changeit -alias cloud \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cloud-standin -ext "SAN=$san,ip:127.0.0.1" >/dev/null 2>&1
fi
