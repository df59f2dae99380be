#!/bin/bash
# Unpacks the androidx AARs that Maven copied to target/aar (their classes onto the class path)
# and compiles src/main/res with their res into R.java and target/resources.apk (Debian's aapt).
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/tmp $T/generated-sources/r $T/aar-x
RES=()
PKGS=()
unpack() { # $1 aar, $2 classes folder
    local name x
    name=$(basename "$1" .aar)
    x=$T/aar-x/$name
    rm -rf "$x"; mkdir -p "$x"
    unzip -qo "$1" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qqo "$x/classes.jar" -d "$2"
    for j in "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$2"; done
    if [ "$2" = "$T/classes" ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        RES+=(-S "$x/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
}
for a in $T/aar/compile/*.aar; do [ -f "$a" ] && unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.apk
