#!/bin/bash
# Makes R (with the libraries' own R classes) and target/resources.ap_ with Debian's aapt,
# and unpacks the AARs' classes into target/classes.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
T=${1:-target}
GEN=$T/generated-sources/r
rm -rf "$GEN" "$T/aar"; mkdir -p "$GEN" "$T/classes" "$T/aar"
shopt -s nullglob
res=(); pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$( ((${#pkgs[@]})) && printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: - || true)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FW" -J "$GEN" ${extra:+--extra-packages "$extra"} \
  -F "$T/resources.ap_"
for j in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do
  unzip -qo "$j" -d "$T/classes"
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
