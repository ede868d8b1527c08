#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar into
# target/classes, makes R for the app and the libraries and the resource apk (with the assets)
# with Debian's aapt, and tells Robolectric where the manifest and the apk are.
set -e
top=$(pwd)
cd target
res=""
pkgs=""
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    if [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
        res="$res -S $dir/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" $res \
    -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J r --extra-packages "${pkgs#:}" -F noobs.ap_
javac -nowarn -d classes $(find r -name R.java)
mkdir -p classes/com/android/tools
cat > classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/noobs.ap_
android_custom_package=com.brilavel.noobs
END
