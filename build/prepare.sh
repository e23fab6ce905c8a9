#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, cwd = project basedir. Argument: "true" to ignore
# build/excluded.txt. Needs Debian packages: aapt android-framework-res unzip.
#  1. copies src/main/java and stubs/ to target/src, less the files listed in build/excluded.txt
#  2. unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}; their
#     classes.jar and libs/*.jar go into target/classes (main) or target/test-classes (test aars)
#  3. aapt: src/main/res + every AAR's res/ -> target/resources.ap_ (Robolectric's resource apk),
#     plus R.java for each AAR package -> target/generated-sources/r
set -euo pipefail
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/src" "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/src" "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

cp -r src/main/java/. "$T/src/"; [ ! -d stubs ] || cp -r stubs/. "$T/src/"
if [ "${1:-false}" != true ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' build/excluded.txt | while read -r f; do
    [ -n "$f" ] || continue
    f=${f#src/main/java/}; f=${f#stubs/}
    rm -f "$T/src/$f"
  done
fi

res_args=() pkgs=()
for scope in main test; do
  classes_dir=$T/classes; [ "$scope" = test ] && classes_dir=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes_dir"
    done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 does not know the <id name="x"/> shorthand of newer AARs, and Debian's
      # framework-res.apk has no android:lStar: declare a local attr android_lStar instead.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ ! -e "$d/R.txt" ] || [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done
rm -rf "$T/aars"

# The app's own R class is src/main/java/.../common/resources/R.java (ids pinned by
# res/values/public.xml), so aapt writes its copy of that R under a package nothing reads.
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" \
  -J "$T/generated-sources/r" \
  --custom-package com.galvivo.ui \
  "${extra[@]}" \
  -F "$T/resources.ap_"
