#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs' classes into the class folders, links the
# app's and the libraries' resources with Debian's aapt into the resource APK that Robolectric reads (with the
# libraries' R classes; the app's own R.java is committed), and builds the engine stand-in of stubs/native.
set -euo pipefail
T=$1 JH=$2
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/generated-sources/r" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets" "$T/native"
if [ ! -f "$T/aars/.unpacked" ]; then
  for kind in main test; do
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    for aar in "$T"/aars/$kind/*.aar; do
      d=$T/aars/x/$kind/$(basename "$aar" .aar)
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
      # aapt v1 knows no <id> element and no attribute newer than API 29 (android:lStar).
      [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e '/android:lStar/d' {} +
    done
  done
  touch "$T/aars/.unpacked"
fi
res=() pkgs=()
for d in "$T"/aars/x/main/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
cp README.md "$T/assets/README.md"
# aapt links against API 29: attributes that it doesn't know are left out of its copy of the manifest.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f --auto-add-overlay --no-version-vectors -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -A "$T/assets" -I $FW -F "$T/resources.ap_" -J "$T/generated-sources/r" -m \
  --custom-package "${pkgs[0]}" --extra-packages "$extra"
# The library code reads the android:lStar index that was left out above: it points at the app's lStar.
r=$T/generated-sources/r/androidx/core/R.java
grep -q ColorStateListItem_android_lStar "$r" ||
  sed -i 's/^\(.*\)ColorStateListItem_lStar = \([0-9]*\);/&\n\1ColorStateListItem_android_lStar = \2;/' "$r"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=net.galvevel.indpjsk
PROPS
if [ -f stubs/native/core_vpn.c ]; then
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libcore_vpn.so" stubs/native/core_vpn.c -lpthread
fi
