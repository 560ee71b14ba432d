#!/bin/bash
# Runs in generate-sources (from maven-antrun-plugin):
#  1. unpacks each AAR copied by maven-dependency-plugin into target/aar/<groupId.artifactId>/ (res/, manifest,
#     classes.jar) and extracts classes.jar + libs/*.jar into target/classes (main) or target/test-classes (test AARs);
#  2. runs Debian's aapt over src/main/res + every AAR's res/ -> R.java for the app package and every AAR package,
#     plus a resource APK;
#  3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Usage: gen-r.sh <project.basedir> <project.build.directory>
set -euo pipefail
BASE=$1
OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=im.xinda.youdu.cqzhyd
GEN=$OUT/generated-sources/aapt
APK_DIR=$OUT/aapt
CFG_DIR=$OUT/test-classes/com/android/tools
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2" || [ $? -eq 1 ]   # 1 = warning only (e.g. an empty classes.jar)
  else (cd "$2" && jar xf "$1"); fi
}

# 1. AARs
unpack_aars() { # dir-of-aar-files aar-unpack-root classes-dest
  local files=$1 root=$2 classes=$3
  rm -rf "$root"; mkdir -p "$root" "$classes"
  [ -d "$files" ] || return 0
  for a in "$files"/*.aar; do
    [ -e "$a" ] || continue
    local d=$root/$(basename "$a" .aar)
    extract "$a" "$d"
    [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$classes"
    if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -e "$j" ] && extract "$j" "$classes"; done; fi
  done
}
unpack_aars "$OUT/aar-files/main" "$OUT/aar" "$OUT/classes"
unpack_aars "$OUT/aar-files/test" "$OUT/aar-test" "$OUT/test-classes"

# 2. aapt
rm -rf "$GEN" "$APK_DIR"; mkdir -p "$GEN" "$APK_DIR" "$CFG_DIR"
res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$OUT"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$APK_DIR/resources.ap_"

# 3. Robolectric build-system config
cat > "$CFG_DIR/test_config.properties" <<CFG
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK_DIR/resources.ap_
android_custom_package=$APP_PACKAGE
CFG
echo "gen-r: ${#pkgs[@]} AARs, $(find "$GEN" -name R.java | wc -l) R.java files, apk $(stat -c%s "$APK_DIR/resources.ap_") bytes"
