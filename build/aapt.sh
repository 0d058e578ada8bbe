#!/usr/bin/env bash
# Puts each library's classes (the AARs in target/aars) on the class path and links the app's
# resources with theirs into R classes (the app's and each library package's) and the resource
# apk that Robolectric loads.  Usage: build/aapt.sh <target dir> <generated sources dir>
set -euo pipefail
target=$1 gen=$2
res=() pkgs=()
mkdir -p "$gen"
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  if [ -d "$aar/res" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
# aapt's framework (API 29) has no android:lStar, which core 1.9.0 names once.
sed -i '/android:lStar/d' "$target"/aars/core/res/values/values.xml
# Nor does its aapt read the short form <id name="..."/> that lifecycle-runtime 2.3.1 uses.
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' "$target"/aars/lifecycle-runtime/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
