#!/usr/bin/env bash
# Unpacks the aar libraries (their classes into the class folders) and runs Debian's aapt over the
# app's and the libraries' resources: it writes R into target/generated-sources/r and the binary
# resources that Robolectric reads into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t="$PWD/target"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar-x"
res=()
pkgs=()
unpack() { # $1 aar folder, $2 class folder, $3 whether to take resources
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        x="$t/aar-x/$(basename "$aar" .aar)"
        rm -rf "$x" && mkdir -p "$x"
        unzip -qo "$aar" -d "$x"
        # unzip exits with 11 when a jar holds nothing but META-INF (support-v4 is such a jar)
        if [ -f "$x/classes.jar" ]; then unzip -qo "$x/classes.jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; fi
        if [ "$3" = yes ]; then
            if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then res+=(-S "$x/res"); fi
            p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
            if [ -n "$p" ]; then pkgs+=("$p"); fi
        fi
    done
}
unpack "$t/aars" "$t/classes" yes
unpack "$t/test-aars" "$t/test-classes" no
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    ${extra:+--extra-packages "$extra"} -F "$t/resources.ap_"
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.we.cjwords
PROPS
