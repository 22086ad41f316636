#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin fetched into target/aars, puts their classes on the
# class path (target/classes, test AARs into target/test-classes), builds the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ and their R classes, and
# writes the file through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/generated-sources/r"

unpack() { # $1 aar dir, $2 class output
  for aar in "$T/aars/$1"/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    [ -f "$d/.done" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'module-info.class' || [ $? -eq 11 ]; fi
    done
    if [ -d "$d/res" ]; then
      # AAPT1 can't read <id name="x"/> nor the API 31 attribute android:lStar.
      { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g'
      { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i '/android:lStar/d'
    fi
    touch "$d/.done"
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

res=(-S src/main/res)
pkgs=()
for aar in "$T/aars/main"/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
# The app's R.java is committed with fixed ids (res/values/public.xml pins them).
rm -f "$T/generated-sources/r/ir/dordavia/app/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ir.dordavia.app
PROPS
