#!/usr/bin/env bash
# Unpacks the AARs (once), links all resources with aapt v1 into target/resources.ap_ and R.java files.
set -euo pipefail
APP_PKGS="com.elberex.core:com.elberex.tasks:com.elberex.attestation:com.elberex.viewdsl"
FW=/usr/share/android-framework-res/framework-res.apk
T=target X=target/aarx R=target/generated-sources/r
mkdir -p "$X" "$T/classes" "$T/test-classes"

unpack() { # aar classes-dir link-res(0/1)
  local d="$X/$(basename "$1" .aar)" m="$2/.aar-$(basename "$1" .aar)"
  if [ ! -f "$m" ] || [ ! -d "$d" ]; then
    rm -rf "$d"; unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    fi
    local p; p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -f "$d/classes.jar" ] && [ "$(unzip -p "$d/classes.jar" | grep -acF "${p//.//}/R\$" || true)" != 0 ]; then
      echo "$p" > "$d/.rpkg"
    fi
    touch "$m"
  fi
  [ "$3" = 1 ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  [ -f "$d/.rpkg" ] && PKGS="$PKGS:$(cat "$d/.rpkg")"
  return 0
}

RES=(); PKGS="$APP_PKGS"
[ -d src/main/res ] && RES+=(-S src/main/res)
for a in "$T"/aar/*.aar; do
  case "$(basename "$a")" in support-compat-*) unpack "$a" "$T/classes" 0 ;; *) unpack "$a" "$T/classes" 1 ;; esac
done
for a in "$T"/aar-test/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes" 0; done

mkdir -p "$T/ids/values"
{ echo '<resources>'
  for ((i = 1; i < ${#RES[@]}; i += 2)); do grep -rhoE '@\+?id/[A-Za-z0-9_]+' "${RES[i]}" || true; done \
    | sed -E 's#@\+?id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/ids/values/ids.xml"
RES+=(-S "$T/ids")

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$T/r.tmp"; mkdir -p "$T/r.tmp"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" --extra-packages "$PKGS" -J "$T/r.tmp" -F "$T/resources.ap_"
if diff -rq "$T/r.tmp" "$R" >/dev/null 2>&1; then rm -rf "$T/r.tmp"; else rm -rf "$R"; mkdir -p "$(dirname "$R")"; mv "$T/r.tmp" "$R"; fi
