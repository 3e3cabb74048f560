#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Needs: unzip, aapt, android-framework-res (Debian).
#  1. explodes every AAR that maven-dependency-plugin copied to target/aar-files/ into target/aar/<name>/
#  2. unpacks each AAR's classes.jar into target/classes, so the compilers and the tests see them
#  3. runs aapt over the app's res/ plus each AAR's res/: R.java for the app package and for every
#     library package (--extra-packages), and the binary resource package target/resources.ap_
#     that Robolectric loads through com/android/tools/test_config.properties.
# usage: android-res.sh <target-dir> <AndroidManifest.xml> <res-dir> <R.java-output-dir>
set -euo pipefail
target=$1 manifest=$2 res=$3 gen=$4
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-res.sh: $tool missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-res.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$target/aar"
mkdir -p "$target/classes" "$gen"
sdirs=() pkgs=()
for aar in "$target"/aar-files/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -s "$dir/R.txt" ]; then   # library with resources: its classes use <its manifest package>.R
    [ -d "$dir/res" ] && sdirs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

assets=(); [ -d "$(dirname "$res")/assets" ] && assets=(-A "$(dirname "$res")/assets")
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -S "$res" "${sdirs[@]}" "${assets[@]}" -I "$framework" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$target/resources.ap_"
echo "android-res.sh: $(ls "$target"/aar-files | wc -l) AARs; R.java for the app + ${pkgs[*]}; $target/resources.ap_"
