#!/usr/bin/env bash
# Makes R and the resource apk with Debian's aapt from src/main/res and the AARs' res, joins the
# AARs' classes to the build, and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/aar-res $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
args=(-S src/main/res)
packages=com.PriveRio.FileDirectoryPicker
for file in $t/aar/*.aar $t/test-aar/*.aar; do
  rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
done
for aar in $t/aar/*/; do
  name=$(basename "$aar")
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $t/classes
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
  [ -d "$aar/res" ] || continue
  cp -r "$aar/res" $t/aar-res/$name
  # aapt v1 refuses <id name="x"/> and material's inline aapt:attr drawables (the code uses neither)
  [ -f $t/aar-res/$name/values/values.xml ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' $t/aar-res/$name/values/values.xml
  rm -f $t/aar-res/$name/drawable-v21/avd_show_password.xml $t/aar-res/$name/drawable-v21/avd_hide_password.xml \
        $t/aar-res/$name/drawable-v21/design_password_eye.xml
  args+=(-S $t/aar-res/$name)
done
for aar in $t/test-aar/*/; do
  unzip -qo "$aar/classes.jar" -d $t/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$packages"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.lorvenex.easyapp
PROPS
