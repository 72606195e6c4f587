#!/bin/bash
# Called by Maven from a module folder. "unpack" (android-libs, generate-resources): unzips each AAR
# copied to target/aar/{main,test} and its classes.jar into target/classes (test AARs:
# target/test-classes), patches library res for aapt v1 and lists their res folders and R packages.
# "aapt" (app, generate-sources): compiles the app's and the libraries' resources with Debian's aapt
# into target/resources.ap_, writes R.java for the app and every library package, and writes the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
T=target
if [ "$1" = unpack ]; then
  rm -rf "$T/aar/x"; mkdir -p "$T/classes" "$T/test-classes"
  : > "$T/aar/res-dirs.txt"; : > "$T/aar/packages.txt"
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
      [ -f "$aar" ] || continue
      d=$T/aar/x/$(basename "$aar" .aar)
      mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$out" -x 'META-INF/MANIFEST.MF'; fi
      done
      [ $scope = main ] || continue
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 knows no <id name=".."/> tag, rejects a format on android: attrs,
        # and forward references to ids declared later in the same layout
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        echo "$PWD/$d/res" >> "$T/aar/res-dirs.txt"
      fi
      if [ -s "$d/R.txt" ]; then
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" >> "$T/aar/packages.txt"
      fi
    done
  done
else
  LIBS=../android-libs/target/aar
  M=../src/main
  rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
  res=(); while read -r d; do res+=(-S "$d"); done < "$LIBS/res-dirs.txt"
  aapt package -f -m --auto-add-overlay \
    -M $M/AndroidManifest.xml -S $M/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$(paste -sd: "$LIBS/packages.txt")" \
    -F "$T/resources.ap_"
  cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$(cd $M && pwd)/AndroidManifest.xml
android_custom_package=callfilter.app
PROPS
fi
