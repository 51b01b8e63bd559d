#!/bin/bash
# Android build step that Maven lacks: unpacks the AARs that maven-dependency-plugin copied into target/aars,
# puts their classes on the class path, and makes R (app, AAR and jack.advancedwidgets packages) and the
# resource package target/resources.ap_ that Robolectric loads, with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res)
pkgs=jack.advancedwidgets
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$T/aar/$n
  unzip -qo "$a" -d "$d"
  case $n in
    androidx.test*) out=$T/test-classes ;;
    *) out=$T/classes
       [ -d "$d/res" ] && res+=(-S "$d/res")
       pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) ;;
  esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qqo "$j" -d "$out" || [ $? = 11 ]   # 11: an empty classes.jar
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
# the app's Manifest.java is kept in src/main/java; aapt's copies are left out
find $T/generated-sources/r -name Manifest.java -delete
