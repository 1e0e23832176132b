#!/usr/bin/env bash
# Unpacks every AAR in $1 into a folder of its own, then compiles src/main/res with the AARs' res/
# through Debian's aapt: R classes for the app (com.ralmelor.bc) and each library go to $2, the
# compiled resources (read by Robolectric) to $3.
set -eu
aars=$1 out=$2 apk=$3
cd "$(dirname "$0")/.."
mkdir -p "$out"
res_args=() pkgs=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$out" \
  --custom-package com.ralmelor.bc --extra-packages "$extra" -F "$apk"
# The project keeps its own com.ralmelor.bc.Manifest (the permission names); aapt's copy would be a second one.
rm -f "$out/com/ralmelor/bc/Manifest.java"
