#!/usr/bin/env bash
# Called by the pom (initialize): unpacks the androidx AARs that maven-dependency-plugin copied into
# target/aar, and builds the resource APK and the libraries' R classes with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar/res

unpack() { # aar, class output dir
  local aar=$1 out=$2 tmp
  tmp=$(mktemp -d)
  unzip -qo "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ "$out" = $T/classes ] && [ -d "$tmp/res" ] && [ -s "$tmp/R.txt" ]; then
    local name; name=$(basename "$aar" .aar)
    rm -rf "$T/aar/res/$name"; mkdir -p "$T/aar/res/$name"
    cp -r "$tmp/res" "$T/aar/res/$name/res"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$T/aar/res/$name/package"
  fi
  rm -rf "$tmp"
}

if [ ! -f $T/aar/.unpacked ] || [ pom.xml -nt $T/aar/.unpacked ]; then
  for aar in $T/aar/main/*.aar; do unpack "$aar" $T/classes; done
  for aar in $T/aar/all/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
  done
  # aapt v1 knows neither <id name=".."/> nor android:lStar (API 31).
  find $T/aar/res -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
  touch $T/aar/.unpacked
fi

res_args=(); pkgs=()
for d in $T/aar/res/*/; do res_args+=(-S "$d/res"); pkgs+=("$(cat "$d/package")"); done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FW -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The hand-written R.java is the app's R: check that aapt gave the pinned resources its ids.
app_r=$T/generated-sources/r/com/welsario/controller/R.java
grep -oE 'int \w+ = 0x7f0[9a][0-9a-f]{4}' src/main/java/com/welsario/controller/R.java | while read -r _ n _ v; do
  g=$(grep -oE "int $n=0x[0-9a-f]+" $app_r | head -1 | cut -d= -f2 || true)
  [ -z "$g" ] || [ "$g" = "$v" ] || { echo "R.java gives $n $v but aapt gave $g: fix res/values/public.xml" >&2; exit 1; }
done
rm -f $app_r
core_r=$T/generated-sources/r/androidx/core/R.java
grep -q ColorStateListItem_android_lStar $core_r ||
  sed -i 's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=.*$/&\n\1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' $core_r

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.welsario.controller
PROPS
