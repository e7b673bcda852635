#!/usr/bin/env bash
# Makes what the Java build needs before compiling: R (aapt), the AIDL interfaces (aidl),
# the packet-engine stand-in library (gcc), the stub server's keystore (keytool) and the AAR classes.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
pass=${2:-changeit}
gen=$out/generated-sources
mkdir -p "$gen/r" "$gen/aidl" "$out/classes/com/android/tools" "$out/native"

aapt package -f -m --auto-add-overlay -J "$gen/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.syrarex
PROPS

for f in src/main/aidl/com/aidl/*.aidl; do
  aidl -Isrc/main/aidl -o"$gen/aidl" "$f"
done

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -DBLOCK_LIST="\"$(realpath stubs/native/blocklist.txt)\"" \
  stubs/native/VpnRouter.c -o "$out/native/libVpnRouter.so"

# android-processes classes go into the build; androidx.test monitor goes beside it for the tests
(cd "$out/classes" && unzip -qo ../aar/android-processes.aar classes.jar && unzip -qo classes.jar && rm classes.jar)
(cd "$out" && unzip -qo aar/monitor.aar classes.jar && mv -f classes.jar monitor.jar)

# keystore of the stub server: one certificate naming every host in stubs/hosts
# one keystore for every build folder, so that a running server and any test run agree on it
ks=target/stub-keystore.jks
mkdir -p target
if [ ! -f "$ks" ]; then
  san=$(awk '$1=="127.0.0.1"{for(i=2;i<=NF;i++) printf "dns:%s,", $i}' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "san=${san}ip:127.0.0.1" -keystore "$ks" -storepass "$pass" -keypass "$pass" -noprompt
fi
