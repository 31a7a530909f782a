#!/bin/bash
# Run by Maven in generate-sources (see pom.xml), after dependency:copy-dependencies put the aars
# in <target>/aar/<scope>/. Without Gradle or the Android SDK it does what the Android build would:
#  - puts each aar's classes.jar on the classpath: main aars into classes, test aars into test-classes;
#  - runs Debian's aapt on src/main/res plus every main aar's res/, which writes R.java for the app
#    package and for every aar's package (the aars ship no R classes) and the resource apk app.ap_;
#  - writes com/android/tools/test_config.properties, which tells Robolectric where those are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
t=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
manifest=src/main/AndroidManifest.xml
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

res=(-S src/main/res)   # first -S wins; the aars' res are overlays, added by --auto-add-overlay
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
packages=()
for aar in "$t"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  if [ "$scope" = test ]; then classes=$t/test-classes; else classes=$t/classes; fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  [ "$scope" = test ] && continue
  if [ -d "$dir/res" ]; then
    # aapt2 (which built these aars) accepts <id name="x"/>; Debian's aapt (aapt1) wants <item type="id" .../>
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    # android:lStar (API 31) is unknown to the API 29 framework-res: an app attr of the same R field name stands in
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/app.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/$manifest
android_resource_apk=$(cd "$t" && pwd)/app.ap_
android_custom_package=$app_package
EOT
