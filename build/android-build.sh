#!/usr/bin/env bash
# The Android part of the Maven build (called by maven-antrun-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar/<scope>, puts their classes on
# the class paths, makes R (for the app, the core library and each AAR's package) and
# target/resources.ap_ with Debian's aapt, writes the core library's BuildConfig and the file by
# which Robolectric finds the resources.
# Arguments: framework-res.apk, versionCode, versionName, flavor, debug.
set -euo pipefail
framework=$1 version_code=$2 version_name=$3 flavor=$4 debug=$5
target=$PWD/target
gen=$target/generated-sources/android
aars=$target/aars
mkdir -p "$gen" "$aars" "$target/classes" "$target/test-classes"


unpack() { # $1: scope folder, $2: where the classes go
    local aar name dir
    for aar in "$target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$aars/$name
        if [ ! -e "$dir/.unpacked" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # aapt (v1) can't read three forms that newer AARs use.
            if [ -d "$dir/res" ]; then
                find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
                find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            fi
            touch "$dir/.unpacked"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$2"
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_dirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}

res_dirs=() packages=(com.pelvovik.core.android)
for scope in compile runtime; do unpack "$scope" "$target/classes"; done
unpack test "$target/test-classes"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$gen/com/pelvovik/core/android"
cat > "$gen/com/pelvovik/core/android/BuildConfig.java" <<EOF
package com.pelvovik.core.android;

public final class BuildConfig {
  public static final boolean DEBUG = $debug;
  public static final String FLAVOR = "$flavor";
  public static final int VERSION_CODE = $version_code;
  public static final String VERSION_NAME = "$version_name";
}
EOF

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_custom_package=com.pelvovik.srm.operator.android
EOF
