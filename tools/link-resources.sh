#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks each AAR that Maven resolved (lists written by
# maven-dependency-plugin), puts its classes on the class path (test-only AARs on the test class
# path) and links the app's resources with every AAR's in one aapt call, writing R for the app and
# for each library package, and the resource table that Robolectric loads.
set -e
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
cd "$target"
rm -rf aars test-aar-classes generated-sources/r
mkdir -p aars classes test-aar-classes generated-sources/r tmp
runtime=$(tr ':' '\n' < aars-runtime.txt)
res=()
packages=()
n=0
for aar in $(tr ':' '\n' < aars-all.txt); do
    n=$((n + 1))
    dir=aars/$n
    unzip -q -o "$aar" -d "$dir"
    dest=test-aar-classes
    if grep -qxF "$aar" <<< "$runtime"; then dest=classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    [ "$dest" = classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res[@]}" -J generated-sources/r --extra-packages "$extra" -F resources.ap_
