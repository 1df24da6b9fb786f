#!/usr/bin/env bash
# The Android part of the Maven build: unpacks the AARs that maven-dependency-plugin copied
# (their classes onto the class path), ships the OCR models as assets, and runs Debian's aapt to
# make R for the app and every library, plus the resource APK and test config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
TESSDATA=/usr/share/tesseract-ocr/5/tessdata

unpack() { # folder of AARs, folder to unpack into, class output folder
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$2/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      # aapt 1 reads neither <id name=".."/> nor the API 31 attribute android:lStar
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
          -e '/<attr name="android:lStar"\/>/d' {} +
      fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
    done
  done
}
unpack $T/aars $T/aar $T/classes
unpack $T/test-aars $T/test-aar $T/test-classes

# The on-device OCR models LocalImageOcr copies out of the app's assets.
mkdir -p $T/assets/ocr
cp -u "$TESSDATA/rus.traineddata" "$TESSDATA/chi_sim.traineddata" $T/assets/ocr/

resources=(-S src/main/res)
packages=()
for dir in $T/aar/*/; do
  if [ -d "$dir/res" ]; then resources+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" -A $T/assets \
  -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.fenvero.app
EOF
