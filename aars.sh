#!/usr/bin/env bash
# Called by pom.xml: "main" unpacks the AARs that Maven copied to target/aars, puts their classes
# into target/classes and links the app's resources with theirs through aapt (the R classes and
# the resource apk); "test" does the same for the test AARs into target/test-classes and tells
# Robolectric where the manifest and the resource apk are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
root=$PWD
cd target

unpack() { # $1: folder of AARs, $2: folder their classes go to
    mkdir -p "$2"
    for a in "$1"/*.aar; do
        d=$PWD/aar/$(basename "$a" .aar)
        [ -d "$d" ] && continue
        mkdir -p "$d"
        (cd "$d" && jar xf "$root/target/$a")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do (cd "$2" && jar xf "$j"); done
    done
}

if [ "$1" = main ]; then
    rm -rf aar
    unpack aars classes
    res=()
    packages=()
    for d in aar/*; do
        [ -d "$d/res" ] && res+=(-S "$d/res")
        [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    done
    mkdir -p generated-sources/r
    aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
        -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
else
    unpack test-aars test-classes
    mkdir -p test-classes/com/android/tools
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
        "$root/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
fi
