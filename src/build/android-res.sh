#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:
#   android-res.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK [JAVA]
#  1. unzip each AAR copied by maven-dependency-plugin into target/aars/{main,test}/<name>/,
#     patching three aapt2-only resource idioms that aapt 1 rejects
#  2. explode its classes.jar (and libs/*.jar) into target/classes (main) or target/test-classes (test),
#     both of which Maven already puts on the compile / test class paths
#  3. merge the AARs' manifests into the app's (src/build/ManifestMerge.java) -> target/AndroidManifest.xml
#  4. run Debian's aapt (1:10.0.0, framework API 29) over src/main/res + every main AAR's res/ + assets:
#     target/generated-sources/r/<app package>/R.java, target/r-txt/R.txt,
#     target/resources.ap_ (binary resources + compiled manifest + assets) for Robolectric
#  5. src/build/RClasses.java: a slim R.java per library package from the AAR's R.txt
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK=$3; JAVA=${4:-java}
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

explode() {  # $1 = main|test, $2 = class output dir
  local kind=$1 out=$2
  mkdir -p "$TARGET/aars/$kind" "$out"
  for aar in "$TARGET/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    local dir="$TARGET/aars/$kind/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # aapt2-only syntax that aapt 1 rejects ("Found tag id where item is expected"):
      # <id name="x"/>  ->  <item type="id" name="x"/>
      if [ -d "$dir/res" ]; then
        { grep -rlZ '<id ' "$dir/res" --include='*.xml' || true; } | xargs -0 -r sed -i -E 's#<id ([^>]*[^/])?/>#<item type="id" \1/>#g; s#<id ([^>]*)>([^<]*)</id>#<item type="id" \1>\2</item>#g'
        # a styleable may not re-give a format for an android: attr ('Attribute "android:alpha"
        # has already been defined', constraintlayout 2.x): drop format= there
        { grep -rlZ 'name="android:' "$dir/res" --include='*.xml' || true; } | xargs -0 -r sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
        # a framework attr newer than framework-res.apk (API 29) cannot be linked (androidx.core
        # 1.9: android:lStar): left out here, RClasses.java gives the library's styleable its real id back
        { grep -rlZ 'name="android:lStar"' "$dir/res" --include='*.xml' || true; } | xargs -0 -r sed -i -E '/<attr name="android:lStar"\/>/d'
        # aapt 1 does not see an @+id declared later in the same layout (material 1.4
        # 'No resource found ... @id/material_clock_period_am_button'): predeclare every @+id
        ids=$( { grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$dir/res" --include='*.xml' || true; } | sed 's#@+id/##' | sort -u)
        if [ -n "$ids" ]; then
          mkdir -p "$dir/res/values"
          { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
            for i in $ids; do echo "  <item type=\"id\" name=\"$i\"/>"; done
            echo '</resources>'; } > "$dir/res/values/zz_predeclared_ids.xml"
        fi
      fi
      for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
      done
    fi
  done
}
explode main "$TARGET/classes"
explode test "$TARGET/test-classes"

GEN=$TARGET/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
args=(-S "$BASE/src/main/res")
rlibs=()
manifests=()
for d in "$TARGET"/aars/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  manifests+=("$d/AndroidManifest.xml")
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  # library classes read <their package>.R.<type>.<name>: the fields listed in the AAR's R.txt
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then rlibs+=("$pkg=$d/R.txt"); fi
done
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
"$JAVA" "$BASE/src/build/ManifestMerge.java" "$BASE/src/main/AndroidManifest.xml" "$TARGET/AndroidManifest.xml" "${manifests[@]}"
mkdir -p "$TARGET/r-txt"
set -x
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$TARGET/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${args[@]}" "${assets[@]}" \
  -J "$GEN" --output-text-symbols "$TARGET/r-txt" \
  -F "$TARGET/resources.ap_"
{ set +x; } 2>/dev/null
# slim R classes for the library packages (what --extra-packages would do, at ~1/50 of the size)
"$JAVA" "$BASE/src/build/RClasses.java" "$TARGET/r-txt/R.txt" "$GEN" "${rlibs[@]}"
