#!/usr/bin/env bash
# Prepares an Android (support library, no Gradle, no SDK) build for Maven. Run by exec-maven-plugin
# in generate-sources, after dependency:copy-dependencies put the AARs in target/aar/{main,test}.
#  1. unzips each AAR beside itself; the contents of its classes.jar go into target/classes
#     (main AARs) or target/test-classes (test-only AARs such as androidx.test:monitor)
#  2. Debian's aapt: R.java for the app package and for every AAR package that ships resources
#     (their classes reference <package>.R at run time) into target/generated-sources/aapt, and
#     target/resources.ap_ (resources.arsc, compiled XML, binary manifest, assets) in one call,
#     so the ids in R.java and in the .ap_ agree
#  3. target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Usage: android-prep.sh <basedir> <buildDir> [framework-res.apk]
# Needs: bash, unzip, aapt, android-framework-res (apt-get install unzip aapt android-framework-res)
set -euo pipefail
base=$1
build=$2
framework=${3:-/usr/share/android-framework-res/framework-res.apk}

for tool in unzip aapt; do
  command -v "$tool" >/dev/null 2>&1 || { echo "android-prep.sh: $tool not found (apt-get install unzip aapt android-framework-res)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-prep.sh: $framework not found (apt-get install android-framework-res)" >&2; exit 1; }

manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

# 1. AARs
extract_aars() { # <aar dir> <classes dir>
  local aar_dir=$1 classes=$2 aar d
  mkdir -p "$classes"
  [ -d "$aar_dir" ] || return 0
  while IFS= read -r aar; do
    d=${aar%.aar}
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"
      unzip -q -o "$aar" -d "$d"
      if [ -f "$d/classes.jar" ]; then
        unzip -q -o "$d/classes.jar" -d "$classes"
      fi
      touch "$d/.done"
    fi
  done < <(find "$aar_dir" -name '*.aar' | LC_ALL=C sort)
}
extract_aars "$build/aar/main" "$build/classes"
extract_aars "$build/aar/test" "$build/test-classes"

# 2. aapt
manifest=$base/src/main/AndroidManifest.xml
gen=$build/generated-sources/aapt
apk=$build/resources.ap_
rm -rf "$gen"
mkdir -p "$gen"

res_args=(-S "$base/src/main/res")          # the app's res first: it wins over the libraries'
pkgs=()
while IFS= read -r res; do
  [ -n "$(ls -A "$res")" ] || continue      # android.arch.* AARs ship an empty res/
  res_args+=(-S "$res")
  pkgs+=("$(manifest_package "$(dirname "$res")/AndroidManifest.xml")")
done < <(find "$build/aar/main" -mindepth 2 -type d -name res -prune | LC_ALL=C sort)
extra=$(IFS=:; echo "${pkgs[*]}")
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

cmd=(aapt package -f -m --auto-add-overlay
     --extra-packages "$extra"
     -M "$manifest"
     "${res_args[@]}"
     "${asset_args[@]}"
     -I "$framework"
     -J "$gen"
     -F "$apk")
echo "android-prep.sh: ${cmd[*]}" > "$build/aapt-command.txt"
"${cmd[@]}"

# 3. Robolectric 4.18.1 (DefaultManifestFactory, binary resources mode) reads exactly these keys
#    from /com/android/tools/test_config.properties; assets come from the .ap_ (aapt -A).
cfg=$build/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<CFG
android_resource_apk=$apk
android_merged_manifest=$manifest
android_custom_package=$(manifest_package "$manifest")
CFG
