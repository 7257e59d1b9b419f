#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar-files: its res/ stays in target/aar/<name>/ for
# aapt, and the classes of its classes.jar and libs/*.jar go into this module's own jar.
set -euo pipefail
target="$1"
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    # Debian's aapt reads an id as <item type="id">, not as the newer <id> tag.
    if [ -d "$dir/res" ]; then
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g'
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
done
# Their signatures and manifests are not this jar's.
rm -f "$target"/classes/META-INF/*.SF "$target"/classes/META-INF/*.RSA "$target"/classes/META-INF/*.DSA "$target"/classes/META-INF/MANIFEST.MF
