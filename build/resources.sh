#!/usr/bin/env bash
# Stands in for the Android Gradle plugin's resource step (called by pom.xml in generate-sources):
# unpacks the AARs that Maven copied to target/aar (classes into target/classes, res for aapt),
# links all resources with Debian's aapt into target/resources.ap_, writes R for the libraries,
# and tells Robolectric where manifest, assets and resource apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar-x" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/assets" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
pakete=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  x="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$T/classes"
  for jar in "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"; done
  [ -d "$x/res" ] || continue
  # aapt1 reads ids only as <item type="id">, and API 29's framework has no android:lStar.
  find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/android:lStar/d' {} +
  res+=(-S "$x/res")
  paket=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
  # androidx.viewpager.R is checked in; aapt must not write it again.
  [ -n "$paket" ] && [ "$paket" != androidx.viewpager ] && pakete="$pakete:$paket"
done

cp -r "$CAP/assets/." "$T/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

# API 29's framework knows no foregroundServiceType "microphone" (API 30); Robolectric reads the
# manifest's text, so only aapt's copy goes without it.
mkdir -p "$T/aapt"
sed -E 's/ android:foregroundServiceType="[a-zA-Z|]+"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -I "$FRAMEWORK" "${res[@]}" -A "$T/assets" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pakete"

# The app's own R classes are checked in with their ids (pinned in res/values/public.xml).
rm -f "$T/generated-sources/r/com/lanmezo/crm/R.java" "$T/generated-sources/r/com/valbenor/anruf/R.java"

# androidx.core's ColorStateListInflaterCompat reads ColorStateListItem_android_lStar.
core="$T/generated-sources/r/androidx/core/R.java"
index=$(sed -n -E 's/.*int ColorStateListItem_lStar *= *([0-9]+);.*/\1/p' "$core")
sed -i -E "s/(public static (final )?int ColorStateListItem_lStar *= *[0-9]+;)/\1 public static final int ColorStateListItem_android_lStar = $index;/" "$core"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
EOF
