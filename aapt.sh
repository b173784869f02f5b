#!/bin/bash
# Run by the pom in generate-sources: puts each AAR's classes on the class path, makes R with aapt
# from the app's and the AARs' resources, and tells Robolectric where the resource package is.
set -e
t=$PWD/target
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
m=$PWD/src/main
aapt package -f -m --auto-add-overlay -M "$m/AndroidManifest.xml" -S "$m/res" "${res[@]}" -A "$m/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/app.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$t/app.apk" "$m/AndroidManifest.xml" "$m/assets" > "$t/classes/com/android/tools/test_config.properties"
