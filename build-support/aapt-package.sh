#!/usr/bin/env bash
# Robolectric "binary resources" for a Maven-built Android library, with aapt v1.
#  1. unzips res/ + AndroidManifest.xml of every AAR listed (in Maven's dependency
#     order) in <aar-list> (written by dependency:build-classpath -DincludeTypes=aar)
#  2. aapt package: the module's res/ first (it wins), then the AARs' res/ as overlays
#     (--auto-add-overlay; aapt v1: the FIRST -S that defines a resource wins);
#     R.java for every AAR package (--extra-packages: AARs ship no R class, their
#     classes.jar reference e.g. androidx.appcompat.R); the module's own R goes to
#     <namespace>.aapt (--custom-package) so that a hand-written <namespace>.R, whose
#     ids res/values/public.xml pins, does not clash; src/main/assets (if any) goes in too.
#  3. writes com/android/tools/test_config.properties, which Robolectric reads from
#     the test class path.
# usage: aapt-package.sh <module-dir> <build-dir> <AndroidManifest.xml> <namespace> <aar-list> <framework.apk|android-all.jar>
set -euo pipefail
MODULE=$1 BUILD=$2 MANIFEST=$3 NAMESPACE=$4 AAR_LIST=$5 FRAMEWORK=$6
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found (apt-get install -y android-framework-res)" >&2; exit 1; }

AARS=$BUILD/aapt/aars GEN=$BUILD/generated-test-sources/aapt OUT=$BUILD/aapt CFG=$BUILD/test-classes/com/android/tools
rm -rf "$GEN" "$OUT"; mkdir -p "$GEN" "$AARS" "$CFG"

res=(-S "$MODULE/src/main/res")
assets=()
[ -d "$MODULE/src/main/assets" ] && assets=(-A "$MODULE/src/main/assets")
pkgs=()
i=0
for aar in $(tr ':' ' ' < "$AAR_LIST"); do
  i=$((i + 1))
  d=$AARS/$(printf '%02d' $i)-$(basename "$aar" .aar)
  if unzip -Z1 "$aar" | grep '^res/' >/dev/null; then   # (not grep -q: SIGPIPE + pipefail)
    unzip -qq -o "$aar" AndroidManifest.xml 'res/*' -d "$d"
  else
    unzip -qq -o "$aar" AndroidManifest.xml -d "$d"
  fi
  if [ -d "$d/res" ]; then
    # aapt2-only shorthand <id name="x"/> -> aapt v1's <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id \([^>]*\)/>#<item type="id" \1/>#g' {} +
    # aapt2 accepts these, aapt v1 does not: a format on an android: attr, and forward "@id/" references
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$NAMESPACE" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res[@]}" ${assets[@]+"${assets[@]}"} \
  --custom-package "$NAMESPACE.aapt" --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/resources.ap_"

cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$NAMESPACE
PROPS
echo "aapt: $i AARs, ${#pkgs[@]} R packages -> $OUT/resources.ap_"
