#!/usr/bin/env bash
# Maven's generate-sources step (called from pom.xml): unpacks the AARs that copy-dependencies put in
# target/aar-files, puts their classes into target/classes, makes R and the resource apk with
# Debian's aapt, and tells Robolectric where that apk is. The app's assets are its two fonts:
# copies of this machine's DejaVu fonts (Debian's fonts-dejavu-core) under the names the app loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/assets/fonts
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf $t/assets/fonts/Roboto-Regular.ttf
cp /usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf $t/assets/fonts/Roboto-Bold.ttf
res_args=() packages=()
for aar in $t/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
  fi
  case "$name" in support-*|viewmodel-1.*) continue;; esac   # old support library: classes only, for Glide 3
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A $t/assets --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.solriro.simcasts
PROPS
