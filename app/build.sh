#!/bin/bash
# Run by Maven in generate-sources, from app/, with the JDK's home as $1. Puts the classes of the
# AARs that Maven copied on the class paths, makes R and resources.ap_ with aapt, and compiles the
# JNI library of Root's native checks.
set -e
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/native
res=(-S src/main/res)
pkgs=()
for f in $t/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
for f in $t/aars-test/*.aar; do
    [ -e "$t/aars/$(basename "$f")" ] && continue
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/test-classes
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $t/generated-sources/r -F $t/resources.ap_
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" src/main/c/oprek.c -o $t/native/liboprek.so
