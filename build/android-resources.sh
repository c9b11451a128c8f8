#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies has put the AARs in target/aar/{main,test}.
# Unpacks each AAR's classes onto the class path, links the app's, Capacitor's and every AAR's res with
# Debian's aapt into target/resources.apk, writes each library's R, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android:com.capacitorjs.plugins.pushnotifications
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  # Test-only AARs (brought by Robolectric) go on the test class path alone.
  if [ -f $t/aar/main/$name.aar ]; then classes=$t/classes; else classes=$t/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $classes
  done
  [ $classes = $t/classes ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt1 does not know aapt2's <id name="x"/> form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done

mkdir -p $t/assets
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -F $t/resources.apk -m -J $t/generated-sources/r \
  --custom-package aapt.discarded --extra-packages "$packages"
# The committed R.java is the app's R.
rm -rf $t/generated-sources/r/aapt

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.quadeRen.ionicDash
EOF
