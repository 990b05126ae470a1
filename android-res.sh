#!/usr/bin/env bash
# Build step (Maven's generate-sources): Maven puts no AAR on a class path and cannot link Android
# resources. This unpacks each AAR's classes into target/classes (test-scope AARs into
# target/test-classes), compiles every AAR's resources and the app's with Debian's aapt2, links
# them against the framework into R.java and a resource APK, and points Robolectric at that APK.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/res-flat
mkdir -p $T/classes $T/test-classes/com/android/tools $T/res-flat $T/generated-sources/r

packages=()
links=()
for dir in aars aars-test; do
    classes=$T/classes
    [ $dir = aars-test ] && classes=$T/test-classes
    for aar in $T/$dir/*.aar; do
        name=$(basename "$aar" .aar)
        x=$T/aar-x/$name
        mkdir -p "$x"
        unzip -q -o "$aar" -d "$x"
        # Keep META-INF: kotlinc finds top-level extensions (lifecycleScope) by the .kotlin_module files.
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
        if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
            # API 29's framework lacks what the -v30 and later folders name.
            find "$x/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
            aapt2 compile --dir "$x/res" -o "$T/res-flat/$name.zip"
            links+=(-R "$T/res-flat/$name.zip")
        fi
    done
done

aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link --auto-add-overlay -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
    "${links[@]}" -R $T/res-flat/app.zip \
    --java $T/generated-sources/r --extra-packages "$extra" -o $T/resources.apk

here=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$T/resources.apk
android_custom_package=com.dorlevik
EOF
