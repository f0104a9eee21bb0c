#!/usr/bin/env bash
# usage: aar-unpack.sh JAVA_HOME AAR_SRC_DIR OUT_DIR
# Extracts every *.aar in AAR_SRC_DIR into OUT_DIR/<aar file name without .aar>/ (uses the JDK's jar tool).
set -euo pipefail
jh=$1; src=$2; out=$3
jar="$jh/bin/jar"; [ -x "$jar" ] || jar=jar
mkdir -p "$out"
shopt -s nullglob
for a in "$src"/*.aar; do
  n=$(basename "$a" .aar)
  d="$out/$n"
  if [ ! -f "$d/.unpacked" ] || [ "$a" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$jar" xf "$a")
    touch "$d/.unpacked"
  fi
done
