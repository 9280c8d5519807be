#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# puts the AARs' classes on the class paths, adds ViewPagerIndicator's sources,
# builds R.java and the resource table with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
target=$1 gen=$2
base=$(cd "$(dirname "$0")" && pwd)
work=$target/aar/unpacked
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

resdirs=() packages=()
unpack() { # unpack AAR or apklib $1 into $work, echo its folder
  local dir=$work/$(basename "$1")
  mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  echo "$dir"
}
add_res() {
  [ -d "$1/res" ] && resdirs+=(-S "$1/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -1)")
}

for aar in "$target"/aar/compile/*.aar; do
  dir=$(unpack "$aar")
  unzip -q -o "$dir/classes.jar" -d "$target/classes"
  add_res "$dir"
done
for aar in "$target"/aar/test/*.aar; do
  [ -e "$target/aar/compile/$(basename "$aar")" ] && continue
  dir=$(unpack "$aar")
  unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
done
for apklib in "$target"/aar/compile/*.apklib; do
  dir=$(unpack "$apklib")
  cp -r "$dir/src/." "$gen/"
  add_res "$dir"
done
# Its private method clashes with a hidden protected one of android-all's LinearLayout.
sed -i 's/hasDividerBeforeChildAt/hasIcsDividerBeforeChildAt/g' "$gen/com/viewpagerindicator/IcsLinearLayout.java"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -m -f --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.torlafen.gorequest --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.torlafen.gorequest
EOF
