#!/usr/bin/env bash
# The resources step of the Maven build (generate-sources). Debian's aapt2 compiles the res/ of
# every AAR and src/main/res, links them against Debian's framework-res.apk into the resource APK
# that Robolectric reads, and writes R for the app and for each library package with resources.
# The classes of each AAR are unzipped into target/classes, where javac and surefire find them.
set -euo pipefail
out=$1
main=$(cd "$out/.." && pwd)/src/main
rm -rf "$out/aar" "$out/flat" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/flat" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"

libs=()
packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$dir/res" -o "$out/flat/$name.zip"
        libs+=("$out/flat/$name.zip")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.recyclerview's R is part of the sources, with fixed ids (see stable ids below).
        [ "$package" = androidx.recyclerview ] || packages+=("$package")
    fi
done

# The ids that src/main/java/androidx/recyclerview/R.java holds keep their values.
awk '/class attr /{t="attr"} /class dimen /{t="dimen"} /class id /{t="id"} /class styleable /{t=""}
     t && match($0, /int [A-Za-z_0-9]+ = [0-9]+;/) {
         split(substr($0, RSTART + 4, RLENGTH - 5), f, " = ")
         printf "de.priraria.authenticator:%s/%s = 0x%08x\n", t, f[1], f[2]
     }' "$main/java/androidx/recyclerview/R.java" > "$out/stable-ids.txt"

aapt2 compile --dir "$main/res" -o "$out/flat/app.zip"
overlays=()
for lib in "${libs[@]:1}" "$out/flat/app.zip"; do overlays+=(-R "$lib"); done
aapt2 link -o "$out/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$main/AndroidManifest.xml" --auto-add-overlay --java "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --stable-ids "$out/stable-ids.txt" \
    "${libs[0]}" "${overlays[@]}"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=de.priraria.authenticator
PROPERTIES
