#!/usr/bin/env bash
# Run by exec-maven-plugin in module android/ (generate-resources), after maven-dependency-plugin copied every AAR to target/aar:
#  1. unpacks the classes of every AAR into target/classes (app depends on this module, so they are on its class paths);
#  2. compiles every AAR's res/ and the app's ../src/main/res with Debian's aapt2 and links them against Debian's
#     framework-res.apk (API 29) with the app's ../src/main/AndroidManifest.xml into target/resources.ap_;
#  3. writes R.java for the manifest package, for EXTRA_PACKAGES and for every AAR package, compiled into target/classes;
#  4. writes target/classes/com/android/tools/test_config.properties, which Robolectric reads (binary resources).
# Needs: apt-get install aapt android-framework-res unzip   (Debian's aapt package also brings /usr/bin/aapt2)
set -euo pipefail
cd "$(dirname "$0")"
MAIN=$(cd ../src/main && pwd)                  # the app's AndroidManifest.xml and res/
T=target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_PACKAGES=com.evletix.life.tpsl_sdk        # more R packages made from the app's res/, ':'-separated
STAMP=$T/android-res.stamp

# Nothing changed since the last run: keep what is there.
if [ -f $STAMP ] && [ -z "$(find ../pom.xml pom.xml android-res.sh $MAIN/AndroidManifest.xml $MAIN/res -newer $STAMP | head -1)" ]; then
  rm -rf $T/aar; exit 0
fi

rm -rf $T/aar-x $T/res-flat $T/r-src $T/classes $STAMP
mkdir -p $T/aar-x $T/res-flat $T/r-src $T/classes/com/android/tools
overlays=() packages=$EXTRA_PACKAGES
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar-x/$name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o $T/res-flat/$name.zip
    overlays+=(-R $T/res-flat/$name.zip)
  fi
done
aapt2 compile --dir $MAIN/res -o $T/res-flat/app.zip
# Every input is an overlay (the later wins), the app's own resources last.
aapt2 link -I "$FRAMEWORK" --manifest $MAIN/AndroidManifest.xml --auto-add-overlay \
  "${overlays[@]}" -R $T/res-flat/app.zip \
  --java $T/r-src --extra-packages "$packages" -o $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r-src -name R.java)
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$MAIN/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $MAIN/AndroidManifest.xml | head -1)
PROPS
rm -rf $T/aar   # copied anew by every build, so no AAR of an older version stays behind
touch $STAMP
