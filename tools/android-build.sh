#!/usr/bin/env bash
# Android build steps Maven lacks: unpacks the AARs and apklibs that maven-dependency-plugin copied
# to target/aar (classes onto target/classes, apklib sources to generated-sources/apklib, res
# beside them), links the app's and the libraries' res with Debian's aapt into
# target/resources.ap_ with one R per package, and points Robolectric at it.
# Usage: android-build.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
main=$base/src/main
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

mkdir -p "$target/generated-sources/apklib"
res_args=(-S "$main/res")
packages=(com.bradatia.shell.core)
for aar in "$target"/aar/*.aar "$target"/aar/*.apklib; do
  [ -e "$aar" ] || continue
  dir=$unpacked/$(basename "$aar")
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Debian's aapt predates the <id name=".."/> short form: spell it as an item
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's/<id name=\("[^"]*"\)/<item type="id" name=\1/g' {} +
    touch "$dir"
  fi
  # an apklib brings sources: they are compiled with the app's
  [ -d "$dir/src" ] && cp -r "$dir/src/." "$target/generated-sources/apklib/"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$target/resources.ap_
PROPS
