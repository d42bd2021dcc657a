#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the class path,
# links src/main/res and stubs/res with their resources, and the assets of src/main/assets, through Debian's aapt into
# target/resources.ap_ and the R classes, and links into target/build-src, the source folder of the build, the files of
# src/main/java that the compiler's excludes in pom.xml leave in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aars/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # aapt v1 knows no <id name="x"/> in a values file
            grep -rl '<id name=' "$dir/res" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'  || true
        fi
    fi
    case "$name" in monitor-*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs+=("$pkg")
done
# packages of the stand-ins' own resources
for p in stubs/res.packages; do [ -f "$p" ] && pkgs+=($(cat "$p")); done
extra=$(IFS=:; echo "${pkgs[*]}")
stubres=() assets=()
[ -d stubs/res ] && stubres=(-S stubs/res)
# the bundled assets go into the same package, where the test host's AssetManager reads them
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${stubres[@]}" "${assets[@]}" "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/generated-sources/r" \
    --extra-packages "$extra"

# the build's sources: the files of src/main/java that no <exclude> of pom.xml names
rm -rf "$T/build-src" && mkdir -p "$T/build-src"
mapfile -t excl < <(sed -n 's#.*<exclude>\(.*\)</exclude>.*#\1#p' pom.xml)
(cd src/main/java && find . -type f | sed 's#^\./##') | while read -r f; do
    for p in "${excl[@]}"; do [[ "$f" == $p ]] && continue 2; done
    mkdir -p "$T/build-src/$(dirname "$f")" && ln -s "$PWD/src/main/java/$f" "$T/build-src/$f"
done
