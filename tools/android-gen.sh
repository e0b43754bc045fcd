#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Debian's aidl and aapt make the Java sources
# that the Android build tools would make, and the unpacked AARs' classes join target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
out=target/generated-sources/android
aars=target/aar
rm -rf "$out" "$aars" && mkdir -p "$out" "$aars" target/classes/com/android/tools
for f in target/aar-files/*.aar; do unzip -qo "$f" -d "$aars/$(basename "$f" .aar)"; done
# Debian's aapt knows ids only in the <item type="id"> form.
find "$aars" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +

aidl --lang=java -I src/main/aidl -o "$out" src/main/aidl/com/renmeren/smbservice/IRoseSmbService.aidl

# Packages whose R.java the first commit already holds.
keep="androidx.cardview androidx.lifecycle.viewmodel.savedstate"
res_args=() packages=()
for aar in "$aars"/*/; do
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -s "$aar/R.txt" ] && [[ " $keep " != *" $pkg "* ]]; then packages+=("$pkg"); fi
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out" -F target/resources.ap_

cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_custom_package=com.renmeren.rosefilemanager
PROPS
