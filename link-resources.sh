#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar. Unpacks each AAR, puts
# its classes where javac and the tests see them, and links the app's, Capacitor's and the AARs'
# resources with Debian's aapt into R classes and a resource apk (with Capacitor's assets, which
# hold native-bridge.js) that Robolectric loads through test_config.properties.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] || continue
    # aapt 1 does not know AAPT2's <id name="…"/> shorthand.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g' {} +
    resources+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J target/generated-sources/r -A "$capacitor/assets" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.talriro.app
PROPERTIES
