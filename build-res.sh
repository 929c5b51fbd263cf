#!/usr/bin/env bash
# Maven's generate-sources step: puts each AAR's classes on the class path, compiles the app's and the
# AARs' resources with Debian's aapt into R and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() pkgs=()
for aar in $(tr ':' '\n' < "$T/aars.txt"); do
  d="$T/aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=""/> nor a format on a framework attr inside a styleable.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[a-z|]+" name="(android:[A-Za-z]+)"\s*/>#<attr name="\1"/>#g' {} +
    # and it wants an id made with @+id/ where a layout names it before declaring it.
    find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's#@id/#@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
# Debian's framework-res (API 29) lacks the specialUse service type; aapt gets the manifest without it.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --custom-package com.alrelor.app --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.alrelor.app
P
