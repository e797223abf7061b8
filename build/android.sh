#!/usr/bin/env bash
# With the AARs unpacked by the dependency plugin, lets Debian's aapt make R.java for the
# app and the libraries, and packs the resources APK and the config that Robolectric reads.
set -euo pipefail
target="$1"; base="$2"
aars="$target/aars"
res=(-S "$base/src/main/res"); pkgs=()
mkdir -p "$aars/jars"
for d in "$aars"/*/; do
  [ -f "$d/classes.jar" ] || continue
  cp -u "$d/classes.jar" "$aars/jars/$(basename "$d").jar"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 knows ids only as <item type="id">
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != com.valnomex.esigna.mobile.box ] && pkgs+=("$pkg")
done
gen="$target/generated-sources/r"; out="$target/android"
rm -rf "$gen"; mkdir -p "$gen" "$out"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" -A "$base/src/main/assets" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.valnomex.esigna.mobile.box
PROPS
