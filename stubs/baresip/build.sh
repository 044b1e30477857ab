#!/bin/sh
# Builds the stand-in for the native baresip engine (baresip.c) and the empty libraries it is
# loaded with (empty.c) into target/native of the repository, for runs on a development machine.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out="$here/../../target/native"
jdk="$JAVA_HOME"
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -pthread -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libbaresip.so" "$here/baresip.c"
for lib in webrtc OpenSLES crypto-nvx ssl-nvx; do
    gcc -shared -fPIC -o "$out/lib$lib.so" "$here/empty.c"
done
