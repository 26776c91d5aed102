#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar: the classes of each go into target/classes,
# where the compiler, the tests and the start find them. Then Debian's aapt links the app's and the
# libraries' resources against framework-res.apk, writing R.java for every package and the
# resources file that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resources=()
packages=()
for aar in "$target"/aar/*.aar; do
    unpacked="$target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$unpacked"
    [ -f "$unpacked/classes.jar" ] && unzip -q -o "$unpacked/classes.jar" -d "$target/classes"
    if [ -d "$unpacked/res" ]; then
        resources+=(-S "$unpacked/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cyrevik.ceeclo
PROPERTIES
