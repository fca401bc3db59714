#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AndroidX AARs that
# maven-dependency-plugin copied to target/aar and target/aar-test, puts their classes on the
# class paths, and runs aapt to make R.java and target/resources.ap_ for the app and libraries.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/classes $T/test-classes $T/aar-unpacked $T/generated-sources/r
RES_ARGS=(-S src/main/res)
PKGS=()
unpack() { # aar dir, class output
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'; done
  if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not know the aapt2 shorthand <id name="..."/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  return 0
}
for a in $T/aar/*.aar; do [ -f "$a" ] && unpack "$a" $T/classes; done
for a in $T/aar-test/*.aar; do
  [ -f "$a" ] && [ ! -f "$T/aar/$(basename "$a")" ] && unpack "$a" $T/test-classes
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
echo "$EXTRA" > $T/extra-packages.txt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"
