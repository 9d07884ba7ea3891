#!/bin/sh
# Unpacks every AAR in $1/aar: classes.jar and libs/*.jar into $1/classes (this module's output),
# the rest into $1/aar-res/<name>, with two fixes that Debian's aapt (API 29) needs:
# <id name="x"/> becomes <item type="id" name="x"/>, and androidx.core's android:lStar (API 31) goes.
set -e
target=$1
rm -rf "$target/aar-res"
mkdir -p "$target/classes" "$target/aar-res"
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-res/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"[ ]*\/>/d' {} +
  fi
done
