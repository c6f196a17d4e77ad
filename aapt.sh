#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aars: their classes go to target/classes, their
# resources are linked with the app's by Debian's aapt into target/app.apk, which Robolectric loads.
set -eu
cd target
rm -rf aar r && mkdir -p aar r classes/com/android/tools
res=() packages=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt1 knows neither aapt2's <id name=.../> nor the API 31 attribute android:lStar.
  grep -rlE '<id name=|"android:lStar"' "$d/res" | xargs -r sed -i -E \
    -e 's#<id name=#<item type="id" name=#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is committed with pinned ids; the libraries' R classes are compiled here.
rm r/jp/melmelix/bigclockcountdown/R.java
javac -nowarn -d classes $(find r -name R.java)
echo "android_resource_apk=$PWD/app.apk" > classes/com/android/tools/test_config.properties
