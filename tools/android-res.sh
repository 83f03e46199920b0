#!/usr/bin/env bash
# What the Android Gradle plugin does, for Maven: unpacks the AARs that maven-dependency-plugin
# copied, puts their classes on the class paths, links the app's and the libraries' resources with
# Debian's aapt (apt-get install aapt android-framework-res), compiles R for every package and tells
# Robolectric where the resource apk is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/r $t/lstar
mkdir -p $t/aar-x $t/r $t/lstar/res/values $t/classes/com/android/tools $t/test-classes
res=() pkgs=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  name=$(basename "$aar" .aar) out=$t/classes
  if [[ $aar == $t/aar-test/* ]]; then [ -e $t/aar/$name.aar ] && continue; out=$t/test-classes; fi
  d=$t/aar-x/$name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [ $out = $t/classes ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/> in values
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done

# androidx.core uses android:lStar (API 31), which the API-29 framework-res.apk lacks
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar/lstar.apk

# (its warnings about lStar's entry beyond the framework's are expected)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar/lstar.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/resources.apk 2>&1 | { grep -v '^ResourceType W' || true; }
javac -nowarn -d $t/classes $(find $t/r -name R.java)

cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.garlatro.android
PROPS
