#!/bin/sh
# Builds the stand-in UPS device library with gcc into $1 (JDK in $2, else JAVA_HOME) and gives it
# the names the Java side loads: shuthidAmd (LibUsb, Linux x86-64), shuthid (LibUsb, other Linux such
# as arm64), hidpd (WinLibUsb), WindowsUSB (monitor1.WindowsUSB), upsdevice (upsdevice.UpsDevice).
set -e
out=$1
jdk=${2:-$JAVA_HOME}
src=$(dirname "$0")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    "$src/ups_model.c" "$src/ups_jni.c" "$src/ups_serial.c" -o "$out/libupsdevice.so" -lpthread
for name in shuthidAmd shuthid hidpd WindowsUSB; do
    ln -sf libupsdevice.so "$out/lib$name.so"
done
