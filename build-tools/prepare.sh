#!/usr/bin/env bash
# Android parts of the Maven build (generate-sources): unpacks the classes of the AARs that
# maven-dependency-plugin copied to target/aars onto the class path, links the app's and the
# libraries' resources with Debian's aapt into R classes and the resource apk that Robolectric
# reads, and lays out the sources to compile in target/java-src (all of src/main/java but the
# files that the pom lists as not built, passed in NOT_YET_BUILT).
set -euo pipefail
T="${BUILD_DIR:-target}"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r"

pkgs=()
res=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
    done
    # aapt refuses the <id name="..."/> tag (activity 1.5.1): the same resource as an item.
    if [ -d "$d/res" ]; then
      { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g'
    fi
    touch "$d/.done"
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
done

# core 1.7+ names android:lStar (API 31), which the framework-res of API 29 lacks: a tiny package
# "android" that declares it with its API 35 id.
L="$T/lstar"
if [ ! -f "$L/lstar.apk" ]; then
  mkdir -p "$L/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
  cat > "$L/res/values/values.xml" <<'X'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
  aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/lstar.apk" >/dev/null 2>&1
fi

extra=$(printf '%s\n' "${pkgs[@]}" com.cylenex.autosync | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" -I "$L/lstar.apk" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_" 2> >(grep -v 'entryCount\|^$' >&2)

rm -rf "$T/java-src"
cp -rp src/main/java "$T/java-src"
for f in ${NOT_YET_BUILT:-}; do
  case "$f" in *.java|*.kt) rm -f "$T/java-src/$f" ;; esac
done
