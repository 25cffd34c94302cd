#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aar, packages their resources with the app's through Debian's aapt, and tells Robolectric
# where the manifest and the packaged resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=target/aar/unpacked
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-classes/com/android/tools target/tmp
res=()
packages=()
unpack() { # aar, folder its classes go to
  local dir="$out/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    { grep -rlE '<id name=|android:lStar' "$dir/res" || true; } | while read -r file; do
      sed -i -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' "$file"
    done
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in target/aar/main/*.aar; do unpack "$aar" target/classes; done
for aar in target/aar/test/*.aar; do
  [ -f "target/aar/main/$(basename "$aar")" ] || unpack "$aar" target/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F target/resources.ap_ -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm "$gen/tn/bassira/nativeapp/R.java"
# ColorStateListInflaterCompat reads the dropped android:lStar; the app attribute lStar stands in.
sed -i 's|^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar = \2;|' "$gen/androidx/core/R.java"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=tn.bassira.nativeapp
PROPS
