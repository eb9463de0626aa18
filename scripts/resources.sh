#!/usr/bin/env bash
# Unpacks the AAR dependencies, then has aapt make R and the resources APK that Robolectric reads.
set -eu
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res)
packages=com.rs.islamicringtones
for scope in compile runtime test; do
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
    if [ -d "$dir/res" ]; then
      # This aapt takes no <id> tag in values files.
      grep -rl '<id ' "$dir/res" | xargs -r sed -i 's/<id /<item type="id" /g'
      res+=(-S "$dir/res")
    fi
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  done
done
aapt package -f -m --auto-add-overlay -J $T/gen -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ --extra-packages "$packages"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.rs.IslamicRingtones\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
