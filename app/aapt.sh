#!/usr/bin/env bash
# Debian's aapt makes R (for the app and for each library with resources) and the resource apk
# that Robolectric reads, from the app's res/ and the res/ of the AARs that the aars module
# unpacked. Debian's framework-res is API 29.
set -euo pipefail
root="$1"; aar="$2"; out="$3"
args=(); packages=()
for lib in "$aar"/*/; do
    [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ] || continue
    args+=(-S "$lib/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
