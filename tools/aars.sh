#!/usr/bin/env bash
# Run by exec-maven-plugin in `initialize`, after maven-dependency-plugin copied the AARs to
# target/aars/{main,all}.  1) unzip every AAR; classes.jar -> target/classes (test-only AARs
# -> target/test-classes) so Maven's compile/test class paths see them;  2) aapt v1 links app
# res + AAR res into target/resources.ap_ and writes R.java for the app and every AAR package;
# Wipes target/classes etc. first: every run is a full build (else Hilt sees its old output).
# 3) writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
set -euo pipefail
BASE=$1; FRAMEWORK=$2; ANDROID_ALL=$3
T=$BASE/target
rm -rf "$T/classes" "$T/test-classes" "$T/kotlin-classes" "$T/aar" "$T/generated-sources/r" "$T/res-filtered" "$T/generated-sources/kapt" "$T/generated-sources/kaptKotlin" "$T/kaptStubs"
# the sources that the build compiles: src/main/java and stubs/lib, less build-excludes.txt
rm -rf "$T/build-src" "$T/no-su"; mkdir -p "$T/build-src" "$T/no-su"
# the test JVM's PATH: this machine's tools less su and mount (MainActivity.isDeviceRooted runs both;
# this machine's mount table lists /sys/fs/cgroup/systemd rw), so the app sees an ordinary device
for f in /usr/local/bin/* /usr/bin/* /bin/*; do
  n=$(basename "$f"); case "$n" in su|mount) continue;; esac
  if [ ! -e "$T/no-su/$n" ]; then ln -s "$f" "$T/no-su/$n"; fi
done
cp -r "$BASE/src/main/java/." "$T/build-src/"
[ -d "$BASE/stubs/lib" ] && cp -r "$BASE/stubs/lib/." "$T/build-src/"
[ -n "${EXTRA_SRC:-}" ] && cp -r "$EXTRA_SRC/." "$T/build-src/"   # dev only: extra sources (e.g. Hilt placeholders for -Pnokapt)
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASE/build-excludes.txt" | while read -r f; do
  if [ -n "$f" ]; then rm -f "$T/build-src/${f#src/main/java/}"; fi
done
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
RES_ARGS=(); PKGS=()
# names known to framework-res (API 29), for filter_res.py
aapt dump resources "$FRAMEWORK" | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([^:]*\):.*/\1/p' | sort -u > "$T/framework-names.txt"
: > "$T/res-filter.log"
for f in "$T"/aars/all/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  unzip -q -o "$f" -d "$d"
  if [ -f "$T/aars/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class" "$dest/META-INF/versions"
  [ "$dest" = "$T/classes" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    python3 "$BASE/tools/filter_res.py" "$d/res" "$T/res-filtered/$n" "$T/framework-names.txt" "$T/res-filter.log"
    RES_ARGS+=(-S "$T/res-filtered/$n")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/assets/"
EXTRA=$(printf "%s\n" "${PKGS[@]}" jp.co.welvevik.ispeed_fx | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -A "$T/assets" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
python3 "$BASE/tools/fix_r.py" "$T/generated-sources/r" "$T/res-filter.log" "$ANDROID_ALL"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=$APP_PKG
PROPS
