#!/usr/bin/env bash
# The Android part of the build: unpacks the support-library AARs that Maven copied to target/aars, puts their
# classes on the class path, and runs Debian's aapt to make R (for the app and each library package) and the
# resource table that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
t="${1:-target}"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aars-x"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/*.aar "$t"/aars-test/*.aar; do
  [ -e "$aar" ] || continue
  d="$t/aars-x/$(basename "$aar" .aar)"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  case "$aar" in */aars-test/*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  case "$aar" in */aars-test/*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -J "$t/generated-sources/r" -F "$t/resources.ap_"
