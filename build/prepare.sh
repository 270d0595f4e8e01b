#!/usr/bin/env bash
# Runs in Maven's initialize phase (pom.xml): unpacks the aars that dependency:copy-dependencies
# copied, makes R and the resource apk with Debian's aapt, copies the sources less
# build/left-out.txt and writes Robolectric's test_config.properties.
set -euo pipefail
top=$(pwd)
t=${1:-$top/target}
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"

# Compile-scope aars: classes into target/classes, res kept for aapt.
res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        # aapt v1 rejects <id name="x"/>, and an @id/x in a layout that no +id declares
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g' {} +
            find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's|"@id/|"@+id/|g' {} +
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# Test-scope aars that are not compile-scope ones: classes into target/test-classes.
for aar in "$t"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar")
    [ -e "$t/aars/$name" ] && continue
    dir=$t/test-aar/${name%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/test-classes"; fi
        done
    fi
done

# R and the resource apk.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"

# The sources that the build compiles: src/main/java and stubs/ less build/left-out.txt.
rm -rf "$t/build-src"
mkdir -p "$t/build-src/stubs"
( cd "$top" && find src/main/java stubs -type f \( -name '*.kt' -o -name '*.java' \) | sort \
    | { grep -vxF -f <(grep -v '^\s*\(#\|$\)' build/left-out.txt || true) || true; } \
    | xargs -r cp --parents -t "$t/build-src" )

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=dralalio.launcher
PROPS
