#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# links the app's, Capacitor's and the AARs' resources with Debian's aapt (v1) into R sources and
# a resource apk, tells Robolectric where they are, and makes the localhost certificate that the
# server stand-in (stubs/server) serves and the tests trust.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
res="-S src/main/res -S $cap/res"
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  # Maven puts no AAR on a class path: their classes join the build output.
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  if [ -d "$dir/res" ]; then
    # aapt v1 reads <item type="id" name="x"/>, not <id name="x"/>.
    find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res="$res -S $dir/res"
  fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml $res -A $cap/assets \
  -J $t/gen -F $t/resources.ap_ --extra-packages $packages
# src/main/java holds the app's own R, with its fixed ids.
rm $t/gen/sa/belbezo/fleetix/maintenance/R.java
here=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/$cap/assets
android_resource_apk=$here/$t/resources.ap_
android_custom_package=sa.belbezo.fleetix.maintenance
EOF
[ -f $t/localhost.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 \
  -dname CN=localhost -ext san=dns:localhost -validity 365 -storetype PKCS12 \
  -keystore $t/localhost.p12 -storepass changeit -keypass changeit 2>/dev/null
