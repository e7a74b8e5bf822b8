#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR
# into target/aar-files/ ; unzips each into target/aars/<name>/ .
# 1. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (so kotlinc, javac and surefire see them)
# 2. runs Debian's aapt (v1) over the app res + every AAR res -> target/app.ap_ (binary resources + manifest)
#    and R.java for every library package (the app's own R.java is hand-written in src/main/java)
# 3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE="$1"; TARGET="$2"
AARS="$TARGET/aars"; CLASSES="$TARGET/classes"; GEN="$TARGET/generated-sources/r"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)

mkdir -p "$CLASSES" "$GEN"
rm -rf "$AARS"; mkdir -p "$AARS"
for f in "$TARGET"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$AARS/$n"
  (cd "$AARS/$n" && jar xf "$f")
done
# aapt v1 can't read two things that aapt2 writes into AAR res/values: the <id name=".."/> shorthand,
# and a format="..." on an android: attr inside declare-styleable ("has already been defined")
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<id name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
  s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
  s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g;'
# aapt v1 also rejects forward references to ids (@id/x before @+id/x in a layout): declare every id of the
# library's R.txt up front in res/values/zz_aapt1_ids.xml
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/R.txt" ] && [ -d "$d/res" ] || continue
  mkdir -p "$d/res/values"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    comm -23 <(awk '$1=="int" && $2=="id" {print $3}' "$d/R.txt" | sort -u) \
             <( (cat "$d"/res/values*/*.xml 2>/dev/null || true) | grep -oE 'type="id" name="[^"]+"' | sed 's/.*name="//; s/"$//' | sort -u) \
      | sed 's|.*|  <item type="id" name="&"/>|'
    echo '</resources>'; } > "$d/res/values/zz_aapt1_ids.xml"
done
RES_ARGS=(-S "$BASE/src/main/res")
EXTRA=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -f "$d/classes.jar" ]; then (cd "$CLASSES" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$CLASSES" && jar xf "$j"); done; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && EXTRA+=("$pkg")
  fi
done
rm -rf "$CLASSES/META-INF/MANIFEST.MF"
EXTRA_JOINED=$(IFS=:; echo "${EXTRA[*]}")

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA_JOINED" \
  -m -J "$GEN" \
  -F "$TARGET/app.ap_"
# the app's own R is hand-written (src/main/java/<pkg>/R.java): check that every id in it equals the id
# aapt gave that resource (pinned by res/values/public.xml), then drop aapt's copy of it
rids() {  # R.java -> "type.name 0x7f......" lines
  local type="" line
  while IFS= read -r line; do
    [[ $line =~ class[[:space:]]+([a-z_]+)[[:space:]]*\{ ]] && type=${BASH_REMATCH[1]}
    [[ $line =~ int[[:space:]]+([A-Za-z0-9_]+)[[:space:]]*=[[:space:]]*(0x[0-9a-fA-F]+|[0-9]+)[[:space:]]*\; ]] &&
      printf '%s.%s 0x%08x\n' "$type" "${BASH_REMATCH[1]}" "${BASH_REMATCH[2]}"
  done < "$1"
}
GIVEN_R="$BASE/src/main/java/${APP_PKG//.//}/R.java"
if [ -f "$GIVEN_R" ]; then
  # (R.java fields with no resource in res/ are not in aapt's R and are left out of the comparison)
  BAD=$(join <(rids "$GIVEN_R" | sort) <(rids "$GEN/${APP_PKG//.//}/R.java" | sort) | awk '$2 != $3')
  if [ -n "$BAD" ]; then
    echo "android-prepare: these ids of $GIVEN_R differ from aapt's (pin them in res/values/public.xml):" >&2
    echo "$BAD" >&2; exit 1
  fi
fi
rm -f "$GEN/${APP_PKG//.//}/R.java"

# Robolectric (binary resources mode) reads this from the test class path
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/app.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
echo "android-prepare: ${#EXTRA[@]} library R packages, resource apk $TARGET/app.ap_"
