#!/bin/bash
# Does what the Android Gradle plugin would: puts the AARs' classes on the class paths, makes R with
# Debian's aapt, writes Robolectric's test_config.properties and builds the JNI library with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/res $T/native

res=() packages=()
for aar in $T/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/res/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  # Only the app's own dependencies go into its classes; the rest is for the tests.
  out=$T/test-classes
  [ -f "$T/aars/main/$name.aar" ] && out=$T/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # 11: the jar holds nothing but its manifest.
    unzip -qq -o "$jar" -x META-INF/MANIFEST.MF 2>/dev/null -d $out || [ $? -eq 11 ]
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt knows Android 10's attributes only: drop what is meant for newer systems.
    find "$dir/res" -maxdepth 1 -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -r {} +
    { grep -rlE 'android:(lStar|fontVariationSettings|ttcIndex)' "$dir/res" || true; } | xargs -r sed -i -E \
      '/android:(lStar|fontVariationSettings|ttcIndex)/d'
    # and writes ids the old way.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -I $FRAMEWORK -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=org.zalvotix.vnc
EOF

if [ -d src/main/c ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -o $T/native/liblibrevnc.so src/main/c/*.c \
    -I"$JH/include" -I"$JH/include/linux" -lvncserver -lpthread
fi
