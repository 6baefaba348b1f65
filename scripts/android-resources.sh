#!/usr/bin/env bash
# Build step (Maven's generate-sources, from the project's folder): does for Robolectric what Android's build does.
# - The classes of each AAR in target/aars (target/test-aars) go onto the class path: target/classes (test-classes).
# - Debian's aapt packages the app's res, Capacitor's res and every AAR's res into target/android/resources.ap_,
#   writes the R classes of Capacitor and of each library (the app's own R.java is committed), and merges the assets.
# - target/test-classes/com/android/tools/test_config.properties tells Robolectric where these are.
set -euo pipefail
capacitor=$1
out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out" target/generated-sources/aapt
mkdir -p "$out/aar" "$out/assets" target/classes target/test-classes target/generated-sources/aapt

unpack_classes() { # aar, class folder
  local dir=$out/aar/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
  unpack_classes "$aar" target/classes
  dir=$out/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    # aapt1 reads '<id name="x"/>' only as an item, and knows no android:lStar (API 31): a local attr keeps the field.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
for aar in target/test-aars/*.aar; do
  [ -f "$aar" ] && unpack_classes "$aar" target/test-classes
done

cp -r src/main/assets/. "$capacitor/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" -A "$out/assets" \
  -F "$out/resources.ap_" -J target/generated-sources/aapt \
  --custom-package com.getcapacitor.android --extra-packages "$packages"

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_merged_assets=$PWD/$out/assets
android_custom_package=me.ellaren.app
PROPS
