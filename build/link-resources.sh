#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, merges their classes into the (test) classes,
# links the app's resources with each AAR's and Capacitor's into target/app.apk with Debian's aapt2
# (packages aapt and android-framework-res), keeping the ids of the app's own R.java, generates the
# libraries' R classes and points Robolectric at the apk and the manifest.
# Usage: build/link-resources.sh TARGET_DIR CAPACITOR_MAIN_DIR (run by Maven from the project root)
set -euo pipefail
target=$1
capacitor=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aapt
rm -rf "$work" "$target/generated-sources/aapt"
mkdir -p "$work/flat" "$work/java" "$target/generated-sources/aapt" "$target/classes" "$target/test-classes"

unpack() { # SCOPE CLASSES_DIR: target/aar/SCOPE/*.aar into $work/SCOPE/NAME
    for file in "$target/aar/$1"/*.aar; do
        local dir=$work/$1/$(basename "$file" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$(realpath "$file")")
        if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$(realpath "$dir/classes.jar")"); fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# Stable ids from R.java: "com.gardalix.app:TYPE/name = 0x...", style names with "." for "_".
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; id = $6; sub(";", "", id); if (type == "style") gsub("_", ".", name);
                           printf "com.gardalix.app:%s/%s = 0x%08x\n", type, name, id }' \
    src/main/java/com/gardalix/app/R.java > "$work/stable-ids.txt"

# Libraries first, then Capacitor, then the app, so that a later overlay wins.
overlays=()
packages=com.getcapacitor.android
for aar in "$work"/main/*/; do
    name=$(basename "$aar")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
    [ -d "$aar/res" ] || continue
    # androidx.core declares android:lStar, which the API 29 framework-res lacks.
    find "$aar/res" -name '*.xml' -path '*/values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    aapt2 compile --dir "$aar/res" -o "$work/flat/$name.zip"
    overlays+=(-R "$work/flat/$name.zip")
done
aapt2 compile --dir "$capacitor/res" -o "$work/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$work/flat/app.zip"
overlays+=(-R "$work/flat/capacitor.zip" -R "$work/flat/app.zip")

aapt2 link -o "$target/app.apk" --manifest src/main/AndroidManifest.xml -I "$framework" \
    --auto-add-overlay --extra-packages "$packages" --stable-ids "$work/stable-ids.txt" \
    -A "$capacitor/assets" --java "$work/java" "${overlays[@]}"

# The app keeps its own R.java; the libraries' R classes are compiled with it.
rm "$work/java/com/gardalix/app/R.java"
cp -r "$work/java/." "$target/generated-sources/aapt/"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/app.apk")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.gardalix.app
PROPS
