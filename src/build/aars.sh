#!/usr/bin/env bash
# Run by Maven in target/: unpacks each AAR that copy-dependencies put in aar/, puts its classes in
# classes/, and has Debian's aapt make the R classes of the app and of every AAR, and resources.ap_.
set -e
manifest=$1
rm -rf aars generated-sources/r packages
mkdir -p aars classes generated-sources/r
res=()
for a in aar/*.aar; do
    d=aars/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> packages
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
# aapt v1 refuses the <id name="x"/> shorthand
sed -i 's/<id name=/<item type="id" name=/g' aars/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(sort -u packages | paste -sd:)" -J generated-sources/r -F resources.ap_
