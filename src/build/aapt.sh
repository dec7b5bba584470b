#!/usr/bin/env bash
# Unpacks the AARs that Maven copied and compiles the app's and the AARs' resources with Debian's aapt.
# Usage: aapt.sh <target-dir> <manifest> <app-res-dir> <framework-res.apk> <gen-java-dir> <out.ap_> <assets-dir>
#   reads  <target>/aar-files/*.aar, <target>/test-aar-files/*.aar
#   writes <target>/aars/<group.artifact>/ and <target>/test-aars/<group.artifact>/ (classes.jar, res/, R.txt, AndroidManifest.xml)
#          R.java for the app package and (via --extra-packages) for every AAR's package, and the .ap_
set -euo pipefail
TARGET=$1 MANIFEST=$2 APPRES=$3 FRAMEWORK=$4 GEN=$5 APK=$6 ASSETS=$7

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # <dir of .aar files> <dest>
  rm -rf "$2"; mkdir -p "$2"
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"; mkdir -p "$d"
    (cd "$d" && jar xf "$f")
  done
}
unpack "$TARGET/aar-files" "$TARGET/aars"
# aapt (v1) rejects two things that AARs built for aapt2 contain:
#  <id name="x"/>                              -> <item type="id" name="x"/>   (lifecycle 2.3+, savedstate 1.1+, ...)
#  <attr format="dimension" name="android:x"/> -> <attr name="android:x"/>      (constraintlayout 2.1+)
find "$TARGET/aars" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
unpack "$TARGET/test-aar-files" "$TARGET/test-aars"

res_args=(-S "$APPRES")
pkgs=()
for d in "$TARGET"/aars/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" -A "$ASSETS" -I "$FRAMEWORK" \
  -J "$GEN" -F "$APK" --extra-packages "$extra"
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files from $(( ${#res_args[@]} / 2 )) res dirs -> $APK"
