#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes the resources apk and every library's R class with
# Debian's aapt (called by pom.xml in generate-sources).
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=()
pkgs=()
for f in $t/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x META-INF/MANIFEST.MF; fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # aapt 10 knows neither android:lStar nor <id name=…/>.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/ *android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' \
            -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $t/generated-sources/r -F $t/resources.apk
# The committed R keeps its numbers (res/values/public.xml pins them).
rm $t/generated-sources/r/ru/renvetia/R.java
# Give ColorStateListItem back the framework's android:lStar, which androidx.core reads.
python3 - $t/generated-sources/r <<'PY'
import pathlib, re, sys
for f in pathlib.Path(sys.argv[1]).rglob("R.java"):
    s = f.read_text()
    s = s.replace("0x0101031f, 0x7f", "0x0101031f, 0x0101064d, 0x7f", 1)
    s = re.sub(r"ColorStateListItem_(?!android_)(\w+) = (\d+);",
               lambda m: f"ColorStateListItem_{m[1]} = {int(m[2]) + 1};", s)
    s = s.replace("int ColorStateListItem_android_alpha = 1;",
                  "int ColorStateListItem_android_alpha = 1;\n        public static final int ColorStateListItem_android_lStar = 2;")
    f.write_text(s)
PY
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=ru.renvetia
P
