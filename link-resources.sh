#!/usr/bin/env bash
# Links the app's, Capacitor's and every AAR's resources into target/app.apk with Debian's aapt,
# generates their R classes, puts each AAR's classes on the class path and tells Robolectric
# where the linked apk is. Run by the Maven build after the AARs are copied into target/aar.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for file in target/aar/*.aar; do
	aar=${file%.aar}
	rm -rf "$aar" && unzip -q "$file" -d "$aar"
	if [ -d "$aar/res" ]; then
		# This aapt rejects <id name="..."/> in values; the <item type="id"> form means the same.
		find "$aar/res" -name "*.xml" -exec sed -i "s/<id name=/<item type=\"id\" name=/" {} +
		resources+=(-S "$aar/res")
	fi
	packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
	for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
	done
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -M src/main/AndroidManifest.xml "${resources[@]}" -A "$capacitor/assets" \
	-I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
	--extra-packages "$packages" --custom-package cloud.renrofen.cadenza.publictest.res \
	-m -J target/generated-sources/r -F target/app.apk
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.apk
android_custom_package=cloud.renrofen.cadenza.publictest
PROPERTIES
