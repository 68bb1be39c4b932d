#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (run by exec-maven-plugin at generate-sources):
# 1. unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes.jar (and
#    libs/*.jar) into target/classes, its res/ for aapt;
# 2. runs Debian's aapt once: R.java for the app, the AARs and every R package the code imports,
#    and target/resources.ap_ for Robolectric (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_PACKAGES="resources:xray:com.calletro.ui:com.calletro.quickbrickplayerplugin"

mkdir -p "$T/classes" "$T/test-classes/com/android/tools"

stamp="$T/aar/.stamp"
aar_list=$(ls "$T"/aars; md5sum < build/prepare.sh)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$aar_list" ] || [ ! -d "$T/classes/androidx" ]; then
  rm -rf "$T/aar"; mkdir -p "$T/aar"
  for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar); dir="$T/aar/$name"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
      # a Kotlin library's top-level functions (core-ktx's toUri) are found through its module file
      [ -f "$jar" ] && { unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true; }
    done
    # aapt v1 does not know aapt2's <id name="x"/> in values files
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
  echo "$aar_list" > "$stamp"
fi

res_args=(); pkgs="$R_PACKAGES"
for dir in "$T"/aar/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$pkgs" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.calletro.babytv.vod
PROPS
