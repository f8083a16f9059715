#!/usr/bin/env bash
# Builds the stand-in for the renderer's native library libbririto_surface_guard.so into $1.
set -euo pipefail
out=${1:?output folder}
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" \
  -o "$out/libbririto_surface_guard.so" "$(dirname "$0")/surface_guard.c"
