#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that maven-dependency-plugin copied to target/aar
# (their classes go to target/classes, test-only ones to target/test-classes), pins the drawable ids
# of the given R.java, and runs Debian's aapt over the app's and the AARs' resources. Output:
# target/resources.ap_ (read by Robolectric) and the R classes in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/pins/values

unpack() { # aar, classes destination
  local d=$t/aar/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' >/dev/null 2>&1
    done
  fi
  return 0
}

res=() pkgs=()
for a in $t/aar/*.aar; do
  unpack "$a" $t/classes
  d=$t/aar/$(basename "$a" .aar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
for a in $t/aar-test/*.aar; do
  [ -f "$t/aar/$(basename "$a")" ] || unpack "$a" $t/test-classes
done

# Pin each drawable of the given R.java that some resource folder holds to its given id.
held=" $(find src/main/res $t/aar/*/res -path '*/drawable*/*' -printf '%f\n' | sed 's/\..*//' | sort -u | tr '\n' ' ')"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  sed -n 's/^public static final int \([a-z0-9_]*\) = \([0-9]*\);/\1 \2/p' build/R.java |
  while read -r name id; do
    case "$held" in *" $name "*) printf '  <public type="drawable" name="%s" id="0x%x" />\n' "$name" "$id" ;; esac
  done
  echo '</resources>'
} > $t/pins/values/public.xml

extra=$(IFS=:; echo "${pkgs[*]}:com.transsion.widgetslib:com.transsion.transsion_gdpr")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S $t/pins "${res[@]}" \
  -I "$(dpkg -L android-framework-res | grep '/framework-res.apk$')" \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
