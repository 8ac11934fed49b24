#!/bin/bash
# Run by Maven in the initialize phase. Unpacks the AARs that maven-dependency-plugin copied into
# target/aar and target/test-aar, puts their classes where compile and tests see them, then has
# Debian's aapt make the R classes and the resources apk that Robolectric loads. Last, it makes
# the key that the backend stand-in serves HTTPS with, which the tests' JVM also trusts.
set -e
cd "$(dirname "$0")/../target"
for f in aar/*.aar test-aar/*.aar; do
    rm -rf "${f%.aar}" && unzip -qo "$f" -d "${f%.aar}"
done
mkdir -p classes generated-sources/r test-classes/com/android/tools
for d in aar/*/; do
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res \
    -S aar/appcompat-v7/res -S aar/support-compat/res -S aar/coordinatorlayout/res \
    -S aar/play-services-basement/res -S aar/rangeseekbar-library/res \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:com.google.android.gms.common:com.yahoo.mobile.client.android.util.rangeseekbar \
    -J generated-sources/r -F resources.apk
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
android_resource_apk=$(pwd)/resources.apk
android_custom_package=fr.galreto
PROPS
[ -f stub-tls.p12 ] || keytool -genkeypair -alias api.example -keyalg RSA -validity 3650 \
    -dname CN=api.example -ext san=dns:api.example -keystore stub-tls.p12 -storepass changeit
