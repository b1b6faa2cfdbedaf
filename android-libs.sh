#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project dir.
# 1. unpacks classes.jar (+ libs/*.jar) of every AAR fetched into target/aar/{main,test}
#    into target/classes resp. target/test-classes, so kotlinc, javac and surefire see them;
# 2. compiles src/main/res + every AAR's res with aapt into target/app.ap_ and generates
#    R.java for the app package and for every AAR package (same ids), compiled into target/classes;
# 3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric;
# 4. copies src/main/java to target/src-main, less the files named in $2 (pom.xml's build.excludes),
#    and packs the reader page's npm engines (reader-vendor.sh) beside src/main/assets.
set -euo pipefail
PKG="$1"
T=target
rm -rf "$T/src-main"; mkdir -p "$T/src-main"; cp -r src/main/java/. "$T/src-main/"
for f in ${2:-}; do rm "$T/src-main/$f"; done
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
FLATS=(); PKGS=()
rm -rf "$T/res-flat"; mkdir -p "$T/res-flat"
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    n=$(basename "$aar" .aar); d=$T/aar/x/$n
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # Debian's framework-res.apk is API 29: android:lStar (API 31) is unknown there. Turn core's
      # styleable entry into a local attr, so R.styleable.ColorStateListItem_android_lStar still exists.
      sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$d"/res/values/values.xml 2>/dev/null || true
      aapt2 compile --dir "$d/res" -o "$T/res-flat/$n.zip"
      FLATS+=(-R "$T/res-flat/$n.zip")
    fi
  done
done
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
rm -rf "$T/r"; mkdir -p "$T/r"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); if [ -d src/main/assets ]; then ASSETS=(-A src/main/assets); fi
if [ -f reader-vendor.sh ]; then bash reader-vendor.sh "$T/vendor-assets"; ASSETS+=(-A "$T/vendor-assets"); fi
if [ -f reader-fonts.sh ]; then bash reader-fonts.sh "$T/font-assets"; ASSETS+=(-A "$T/font-assets"); fi
aapt2 link -o "$T/app.ap_" -I "$FW" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${FLATS[@]}" -R "$T/res-flat/app.zip" "${ASSETS[@]}" \
  --custom-package "$PKG" --extra-packages "$EXTRA" --java "$T/r"
# The app's own R.java is checked in (src/main/java, ids pinned by res/values/public.xml): not generated twice.
rm "$T/r/${PKG//.//}/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
cfg=$T/test-classes/com/android/tools; mkdir -p "$cfg"
B=$(pwd)
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$B/$T/app.ap_
android_custom_package=$PKG
PROPS
