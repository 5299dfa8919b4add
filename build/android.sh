#!/usr/bin/env bash
# Android resource step of the Maven build (called by pom.xml with the target directory).
# Unpacks the AARs and the apklib that maven-dependency-plugin copied to target/aars, merges their
# classes into target/aar-classes, runs Debian's aapt once over the app's and the libraries' res/
# to write R (app + every library package) and the resource package Robolectric loads, and writes
# the test_config.properties that points Robolectric at them.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "android.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
    exit 1
}

if [ ! -f "$target/aar/.done" ]; then
    rm -rf "$target/aar" "$target/aar-classes" "$target/apklib"
    mkdir -p "$target/aar" "$target/aar-classes"
    for aar in "$target"/aars/*.aar; do
        dir="$target/aar/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/aar-classes" -x 'META-INF/*'
        done
    done
    unzip -q -o "$target"/aars/*.apklib -d "$target/apklib"
    touch "$target/aar/.done"
fi

res_args=(-S "$root/src/main/res")
packages=()
for dir in "$target/apklib" "$target"/aar/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$root/src/main/assets" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.altalin.altspacevr
EOF
