#!/bin/bash
# Links the app's resources with those of its AARs through Debian's aapt, writing R.java for the
# app and each library package, and puts the AARs' classes on the main and test class paths.
# Arguments: the build directory (target) and the folder for the generated R sources.
set -e
target=$1
gen=$2
base=$(dirname "$0")
res=()
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$gen"
unpack() {
    mkdir -p "${1%.aar}"
    (cd "${1%.aar}" && jar xf "$1" && cd "$2" && jar xf "${1%.aar}/classes.jar")
}
for file in "$target"/aars/*.aar; do
    unpack "$file" "$target/classes"
    aar=${file%.aar}
    if [ -d "$aar/res" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
    fi
done
for file in "$target"/test-aars/*.aar; do
    unpack "$file" "$target/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
