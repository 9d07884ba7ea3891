#!/bin/sh
# Packages the app's resources and assets with the unpacked AAR resources using Debian's aapt, writes
# R.java for the app and every library package, and the test_config.properties Robolectric reads.
# Usage: aapt.sh <src/main> <aar-res dir> <target dir>
set -e
main=$1; libs=$2; target=$3
gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen" "$target/generated-test-resources/com/android/tools"
packages=""; res=""
for dir in "$libs"/*/; do
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  if [ -s "$dir/R.txt" ]; then
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
  fi
done
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -M "$main/AndroidManifest.xml" -S "$main/res" $res -A "$main/assets" \
  -J "$gen" -F "$target/resources.ap_"
# The app's R.java is kept in src/main/java with the same ids (pinned by values/public.xml).
rm "$gen/com/elnetra/swimai/R.java"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$main/assets
android_custom_package=com.elnetra.swimai
PROPS
