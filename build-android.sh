#!/usr/bin/env bash
# Build step that Maven runs (antrun): unpacks the AARs that maven-dependency-plugin copied, puts
# their classes on the class paths, makes R and the resource apk with Debian's aapt and tells
# Robolectric where they are.
set -e
cd target
res=() pkgs=()
for scope in main test; do
    out=$([ $scope = main ] && echo classes || echo test-classes)
    mkdir -p $out
    for aar in $(find aar/$scope -name '*.aar'); do
        d=${aar%.aar}
        rm -rf $d && unzip -qo $aar -d $d
        [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out -x 'META-INF/*'
        if [ $scope = main ]; then
            [ -d $d/res ] && res+=(-S $d/res)
            pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
        fi
    done
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    -J generated-sources/r --extra-packages $(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:) \
    -F resources.ap_
top=$(cd .. && pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$top/src/main/AndroidManifest.xml" "$top/target/resources.ap_" com.talvetro.jong.thenew_pcounter \
    > test-classes/com/android/tools/test_config.properties
