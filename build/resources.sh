#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the Android archives (AAR) are copied into
# target/aar and target/test-aar: unpacks them, puts each app archive's classes into
# target/classes, merges their assets, and has Debian's aapt make R.java (for the app and every
# archive's package) and the resources apk.
set -euo pipefail
base=${1:-.}
target=$base/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets"

for file in "$target"/aar/*.aar "$target"/test-aar/*.aar; do
    dir=${file%-*.aar}
    [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && jar xf "$file")
done

res=()
packages=()
for aar in "$target"/aar/*/; do
    aar=${aar%/}
    if [ ! -e "$aar/.unpacked" ]; then
        for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar" && rm -rf META-INF)
        done
        [ -d "$aar/assets" ] && cp -r "$aar/assets/." "$target/assets/"
        touch "$aar/.unpacked"
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"
