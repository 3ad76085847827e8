#!/usr/bin/env bash
# Runs from Maven (generate-sources), after maven-dependency-plugin has copied
# the AAR files to target/aar-files/main (app) and target/aar-files/test (test only).
#  1. unpacks each AAR into target/aars/<name>/
#  2. aapt: compiles app res + every AAR's res/ into one resources apk and
#     writes R.java for the app package and for every AAR package that has res/
#  3. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes
#     (test AARs into target/test-classes) so javac and surefire see them.
set -euo pipefail
base="$1"          # ${project.basedir}
out="$2"           # ${project.build.directory}
framework="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"

gen="$out/generated-sources/r"
rm -rf "$gen" "$out/aars"
mkdir -p "$gen" "$out/aars/main" "$out/aars/test" "$out/classes" "$out/test-classes"

# 1. unpack the AARs
for scope in main test; do
  for a in "$out/aar-files/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d="$out/aars/$scope/$(basename "$a" .aar)"
    mkdir -p "$d"
    (cd "$d" && jar xf "$a")
  done
done

# aapt (v1) rejects the aapt2-only shorthand <id name="x"/> used in newer AARs
# ("Found tag id where item is expected"): rewrite it to <item type="id" name="x"/>
find "$out/aars/main" -path '*/res/values*' -name '*.xml' -print0 |
  xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g'

# 2. aapt
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$out"/aars/main/*; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  --auto-add-overlay \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$out/app-res.apk"

# 3. AAR classes
unjar() { (cd "$2" && jar xf "$1" && rm -f META-INF/MANIFEST.MF); }
for scope in main test; do
  dest="$out/classes"; [ "$scope" = test ] && dest="$out/test-classes"
  for j in "$out/aars/$scope"/*/classes.jar "$out/aars/$scope"/*/libs/*.jar; do
    if [ -f "$j" ]; then unjar "$j" "$dest"; fi
  done
done
echo "aapt.sh: R classes for ie.welsavik.marksix:$extra"
