#!/usr/bin/env bash
# Maven runs this at generate-sources (see pom.xml). It does the Android build's part that Maven
# has no plugin for: unpacks the AARs that copy-dependencies put in target/aar (classes into
# target/classes, test-only ones into target/test-classes), links the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ with an R class for each library, and
# tells Robolectric where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
for scope in main test; do
  classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    dir=$T/aar-unpacked/$(basename "$aar" .aar); mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
  done
done
# aapt 1 knows neither android:lStar (newer than its framework) nor aapt2's <id name=".."/>.
grep -rlE 'android:lStar|<id name=' $T/aar-unpacked/*/res | xargs -r sed -i -E \
  -e '/<attr name="android:lStar"/d' -e 's/android:lStar/lStar/g' \
  -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g'
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I $FRAMEWORK -F $T/resources.ap_ -J $T/generated-sources/r \
  --extra-packages androidx.core:androidx.activity:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.customview:androidx.loader:androidx.viewpager:com.google.firebase:com.google.android.gms.common
# The committed R.java stays the app's R.
rm $T/generated-sources/r/dev/mivador/redalerttv/R.java
# androidx.core reads the framework attribute's index; it now stands at its own lStar.
sed -i -E 's/^( *public static (final )?int )ColorStateListItem_lStar( ?= ?[0-9]+;)/&\n\1ColorStateListItem_android_lStar\3/' \
  $T/generated-sources/r/androidx/core/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dev.mivador.redalerttv
PROPS
