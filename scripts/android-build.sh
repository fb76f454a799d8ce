#!/usr/bin/env bash
# The Android part of the build that Maven has no plugin for: it unpacks the classes of the AARs
# that Maven copied to TARGET/aar, links the app's resources with those of the AARs into R.java
# and a resources apk with Debian's aapt, and tells Robolectric where that apk lies.
# Usage: android-build.sh TARGET (Maven's target folder).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
tmp=$target/aar/tmp
mkdir -p "$tmp" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/assets"

res=() packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    # The app's own AARs join its classes; those that only the tests need stay apart.
    if [ -e "$target/aar/app/$name.aar" ]; then dest=$target/classes; else dest=$target/test-aar-classes; fi
    rm -rf "$tmp/$name" && unzip -qo "$aar" -d "$tmp/$name"
    unzip -qo "$tmp/$name/classes.jar" -d "$dest"
    if [ -d "$tmp/$name/res" ] && [ -n "$(ls -A "$tmp/$name/res")" ]; then
        res+=(-S "$tmp/$name/res")
        packages+=("$(grep -o 'package="[^"]*"' "$tmp/$name/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_merged_assets=$target/assets
android_custom_package=com.example.brett.brightness
PROPERTIES
