#!/usr/bin/env bash
# Run by the build (generate-sources): puts the AARs' classes on the class path, and has aapt
# link the app's and the libraries' resources into target/resources.ap_ with their R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$aars"
for aar in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done

# AAR classes (and jars inside them) go where the compilers and the tests find them.
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
  if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
done

# Library resources: aapt rejects <id name="x"/> in values, so those become <item type="id"/>;
# Debian's framework-res (API 29) lacks android:lStar (API 31), so core's styleable leaves it out.
res_args=() packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] || continue
  { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
  { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"/d'
  res_args+=(-S "$dir/res")
  packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

# The committed R.java keeps its numbers: public.xml pins every resource of it that exists.
java scripts/PublicIds.java src/main/java/com/cybevio/player/R.java src/main/res "$target/public-res/values"

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S "$target/public-res" -S src/main/res "${res_args[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
rm "$gen/com/cybevio/player/R.java"   # the committed R.java is the app's R

# Robolectric reads the resource APK and the manifest from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cybevio.player
PROPS
