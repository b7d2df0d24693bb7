#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource package with Debian's aapt.
# Run by Maven in generate-sources; $1 is the framework-res.apk that aapt links against.
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aars
res_args=()
for scope in compile test; do
    out=target/classes
    [ "$scope" = test ] && out=target/test-classes
    mkdir -p "$out"
    for aar in "$aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aar-unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        [ "$scope" = compile ] && [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    done
done
mkdir -p target/generated-sources/r target/tmp
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:net.rdrei.android.dirchooser:com.privito.sdk
