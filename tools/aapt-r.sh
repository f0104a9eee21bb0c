#!/usr/bin/env bash
# Generates R.java (app package + every AAR package + extra packages) and the
# packaged resource table (resources.ap_, with src/main/assets) with aapt v1.
# usage: aapt-r.sh MANIFEST APP_RES AAR_DIR FRAMEWORK_APK EXTRA_PKGS(colon-separated) R_OUT_DIR AP_OUT
set -euo pipefail
manifest=$1; app_res=$2; aar_dir=$3; framework=$4; extra=$5; r_out=$6; ap_out=$7

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "missing $framework: apt-get install -y android-framework-res" >&2; exit 1; }

res_args=(-S "$app_res")
pkgs=()
[ -n "$extra" ] && pkgs+=("$extra")
for d in "$aar_dir"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra_pkgs=$(IFS=:; echo "${pkgs[*]}")

assets=(); [ -d "$(dirname "$app_res")/assets" ] && assets=(-A "$(dirname "$app_res")/assets")

rm -rf "$r_out"; mkdir -p "$r_out" "$(dirname "$ap_out")"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$manifest" "${res_args[@]}" "${assets[@]}" -I "$framework" \
  --extra-packages "$extra_pkgs" \
  -J "$r_out" -F "$ap_out"
