#!/bin/sh
# Builds the stand-in for the app's native libraries (see README) for this host.
# Usage: build.sh OUT_DIR JDK_HOME
set -e
OUT=$1
JDK=$2
mkdir -p "$OUT"
cd "$(dirname "$0")"
so() {
    name=$1
    shift
    gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -Wl,-soname,lib$name.so \
        -Wl,--no-as-needed -o "$OUT/lib$name.so" $name.c -L"$OUT" "$@"
}
so v
so cxx -lv
so System -lcxx -lv
so Application -lSystem -lv
