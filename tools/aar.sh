#!/usr/bin/env bash
# Explodes the AARs that maven-dependency-plugin copied, puts their classes on the class paths,
# and runs Debian's aapt over the app's and the AARs' resources to make R and the resources apk
# that Robolectric loads.
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=com.oblazo.android:com.oblazo.android.inapp
for scope in main test; do
    out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
    mkdir -p "$target/aar/$scope" "$out"
    for aar in "$target/aar-files/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$scope/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qq -o "$jar" -d "$out"; fi
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # aapt v1 reads no aapt2 shorthand <id name="x"/>
            { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
            res_args+=(-S "$dir/res")
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
        fi
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -I "$framework" --extra-packages "$packages" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brilalix.elperiodico
PROPS
