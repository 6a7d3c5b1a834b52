#!/usr/bin/env bash
# Called by the pom in generate-sources: unzips the AARs that Maven copied into target/aars, runs Debian's
# aapt over the app's and the libraries' res (R.java for each package, and target/resources.ap_ for
# Robolectric), and writes the AAR jars as comma-separated class path lists for kotlinc and surefire.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/generated-sources/r
main_jars=() all_jars=() res_dirs=() pkgs=()
for f in $T/aars/*.aar; do
  name=$(basename "$f" .aar); d=$T/aar/$name
  unzip -q -o "$f" -d "$d"
  jars=("$d/classes.jar"); [ -d "$d/libs" ] && jars+=("$d"/libs/*.jar)
  for j in "${jars[@]}"; do
    [ -f "$j" ] || continue
    all_jars+=("$PWD/$j"); [ -f "$T/aars-main/$name.aar" ] && main_jars+=("$PWD/$j")
  done
  if [ -d "$d/res" ]; then
    # aapt v1 (Android 10) reads neither <id name=".."/> nor android: attributes newer than API 29.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#\s(android:lStar="[^"]*")##g' -e '/<item name="android:lStar">/d' {} +
    res_dirs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_dirs[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_
(IFS=,; echo "${main_jars[*]}") > $T/aar-main.cp
(IFS=,; echo "${all_jars[*]}") > $T/aar-all.cp
