#!/usr/bin/env bash
# Unpacks every AAR that Maven copied into target/aars (classes into target/classes, or
# target/test-classes for test-only ones), then compiles src/main/res with every AAR's res into
# one resource package and R classes for the app, the library and each AAR's package.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")"
out=target/aars/unpacked
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
res_args=(-S src/main/res)
packages=com.welrovik.ultralabtools
for aar in target/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/$name"
    dest=target/test-classes
    [ -f "target/aars/main/$name.aar" ] && dest=target/classes
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -A src/main/assets -I "$framework" -J target/generated-sources/r \
    --extra-packages "$packages" -F target/gifstory.ap_
