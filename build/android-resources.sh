#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the support library AARs' classes on the class
# paths, then has Debian's aapt make R and the resource apk that Robolectric reads.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt" "$target/robolectric"

res_args=()
packages=()
unpack() { # unpack <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack "$target/aars/main" "$target/classes"
main_res=("${res_args[@]}")
main_packages=("${packages[@]}")
unpack "$target/aars/test" "$target/test-classes"

extra=$(IFS=:; echo "${main_packages[*]}")
# Assets the tests alone need (src/test/assets) join the app's in this apk, which only Robolectric reads.
test_assets=()
[ -d "$base/src/test/assets" ] && test_assets=(-A "$base/src/test/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -0 "" \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${main_res[@]}" -A "$base/src/main/assets" "${test_assets[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" -F "$target/robolectric/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/robolectric/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=net.mivorio.dev413647.app938445
PROPS
