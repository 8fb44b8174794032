#!/usr/bin/env bash
# Makes the Android AAR dependencies usable in plain Maven (run by pom.xml in generate-sources):
# unpacks each AAR's classes into target/classes (test-only AARs: target/test-classes), then runs
# Debian's aapt over src/main/res and the AARs' res folders, writing the R classes of the app and
# of every library with resources, and the resource apk that Robolectric loads.
#   aars.sh TARGET_DIR SRC_MAIN_DIR   (reads TARGET_DIR/aars/{main,test}.txt from dependency:build-classpath)
set -euo pipefail
target=$1 main=$2
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "aars.sh: needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
work=$target/aars/unpacked gen=$target/generated-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes" "$target/robolectric"
main_aars=":$(cat "$target/aars/main.txt"):"
res=(-S "$main/res") packages=() n=0
for aar in $(tr ':' ' ' < "$target/aars/test.txt"); do
  n=$((n + 1)); dir=$work/$n; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  out=$target/test-classes; [[ $main_aars == *":$aar:"* ]] && out=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  [ "$out" = "$target/classes" ] || continue
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"); fi
done
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/robolectric/resources.ap_"
