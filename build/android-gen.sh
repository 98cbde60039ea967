#!/usr/bin/env bash
# Android steps Maven has no plugin for: the AARs' classes onto the class path, R and the resources
# apk from Debian's aapt, IMpiService from Debian's aidl.
# Usage: android-gen.sh <buildDir> <android-all jar> <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1; fw=$3
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/generated-sources/aidl" "$out/aar-res"

# Copied anew, so that every class is compiled again with the R values of this build
rm -rf "$out/src-main" && mkdir -p "$out/src-main"
cp -r src/main/java/. "$out/src-main/" && rm -rf "$out/src-main/com/brimevia/services/di"
# Room writes its sources anew on every compile
rm -rf "$out/generated-sources/annotations" "$out/generated-test-sources/test-annotations"

unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar)
  if [ ! -f "$out/aar-res/$name.done" ]; then
    mkdir -p "$out/aar-res/$name"
    unzip -qo "$1" -d "$out/aar-res/$name"
    [ -f "$out/aar-res/$name/classes.jar" ] && unzip -qo "$out/aar-res/$name/classes.jar" -d "$2" -x 'META-INF/*.kotlin_module' || true
    touch "$out/aar-res/$name.done"
  fi
}
for a in "$out"/aars/main/*.aar; do unpack "$a" "$out/classes"; done
for a in "$out"/aars/test/*.aar; do [ -f "$out/aars/main/$(basename "$a")" ] || unpack "$a" "$out/test-classes"; done

# Resources of the AARs whose R their own classes read at run time
res=(-S src/main/res); pkgs=com.brimevia.services
for lib in work-runtime play-services-basement play-services-base firebase-common firebase-messaging; do
  d=$(ls -d "$out"/aar-res/$lib-[0-9]* | head -1)
  res+=(-S "$d/res"); pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$fw" \
  --extra-packages "$pkgs" -J "$out/generated-sources/r" -F "$out/resources.ap_"

for f in $(find src/main/aidl -name '*.aidl'); do
  aidl -Isrc/main/aidl -o"$out/generated-sources/aidl" "$f"
done

# Where Robolectric finds the manifest and the resources apk
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.android.devicecontrol
PROPS
