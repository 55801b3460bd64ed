#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources phase).
#  1. unzips each AAR that maven-dependency-plugin copied to target/aar-files/{main,test}/
#     into target/aars/{main,test}/<groupId>.<artifactId>/
#  2. unzips their classes.jar (and libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-only AARs), so javac and surefire see them
#  3. runs Debian's aapt over src/main/res plus every main AAR's res/, which writes
#     R.java for the app and for every library package to target/generated-sources/r,
#     and the binary resources (plus src/main/assets, if present) to
#     target/aapt/resources.ap_ (read by Robolectric)
# Needs: apt-get install aapt android-framework-res unzip
# Usage: prepare-android.sh <basedir> <build dir> <classes dir> <test classes dir>
set -euo pipefail
BASE=$1
BUILD=$2
CLASSES=$3
TEST_CLASSES=$4
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$BUILD/generated-sources/r
OUT=$BUILD/aapt

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# 1 + 2
for kind in main test; do
  dest=$CLASSES
  [ "$kind" = test ] && dest=$TEST_CLASSES
  mkdir -p "$dest" "$BUILD/aars/$kind"
  for aar in "$BUILD/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$BUILD/aars/$kind/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # unzip exit code 1 = warning only (e.g. an empty classes.jar)
      unzip -qq -o "$jar" -d "$dest" || [ $? -eq 1 ]
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
  done
done

# 3
rm -rf "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT"
res_args=(-S "$BASE/src/main/res")   # with several -S the first match wins: app first
packages=(com.quadara.yogrt.android.sdk)   # the library's own R, beside the app's
for dir in "$BUILD"/aars/main/*/; do
  dir=${dir%/}
  [ -f "$dir/AndroidManifest.xml" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # a library whose R.txt is not empty has classes that read its own R class
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
asset_args=()
if [ -d "$BASE/src/main/assets" ]; then
  asset_args=(-A "$BASE/src/main/assets")   # assets go into resources.ap_ too
fi
extra=()
if [ ${#packages[@]} -gt 0 ]; then
  # two AARs may share a package (support-vector-drawable, animated-vector-drawable)
  mapfile -t packages < <(printf '%s\n' "${packages[@]}" | sort -u)
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  "${extra[@]}" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

echo "prepare-android: $(( ${#res_args[@]} / 2 )) res folders; R classes for the app and: ${packages[*]:-none}"
