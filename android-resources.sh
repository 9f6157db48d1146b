#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into target/classes, resources beside them)
# and runs Debian's aapt over the app's and the libraries' resources: R.java and target/resources.ap_.
set -euo pipefail
T=target
mkdir -p $T/classes $T/generated-sources/r
for aar in $T/aars/*.aar; do
  d=$T/aars/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && unzip -qo "../$(basename "$aar")")
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  fi
done
LIBS="appcompat-v7 support-compat recyclerview-v7 coordinatorlayout support-media-compat"
ARGS=() PKGS=()
for lib in $LIBS; do
  d=$T/aars/com.android.support.$lib
  ARGS+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${ARGS[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -0 mp3 -0 ogg -0 wav \
  -J $T/generated-sources/r -F $T/resources.ap_
