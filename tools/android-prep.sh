#!/usr/bin/env bash
# Build helper called by Maven (exec-maven-plugin, phase generate-sources).
#  1. unzips the AARs that maven-dependency-plugin:copy-dependencies copied (repository
#     layout) under target/aar/{main,test}, each into a folder beside it, and puts their
#     classes where javac and surefire see them:
#       target/aar/main/**/classes.jar (+ libs/*.jar) -> target/classes
#       target/aar/test/**/classes.jar (+ libs/*.jar) -> target/test-classes
#  2. compiles the app's res/ + AndroidManifest.xml together with the res/ of every
#     unpacked main AAR that has resources, with Debian's aapt, into
#       target/generated-sources/r/**/R.java   (app R + one R per library package)
#       target/android/poc-res.apk           (loaded by Robolectric, binary resources)
set -euo pipefail

BASEDIR=${1:?basedir}
TARGET=${2:?build directory}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

AAR_MAIN="$TARGET/aar/main"
AAR_TEST="$TARGET/aar/test"
GEN="$TARGET/generated-sources/r"
OUT="$TARGET/android"

command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

unpack_jars() { # $1 = dir of copied AARs, $2 = destination class dir
  local src=$1 dest=$2 aar jar
  mkdir -p "$dest"
  [ -d "$src" ] || return 0
  find "$src" -name '*.aar' -type f | sort | while read -r aar; do
    rm -rf "${aar%.aar}"
    unzip -q -o "$aar" -d "${aar%.aar}"
  done
  find "$src" \( -name classes.jar -o -path '*/libs/*.jar' \) -type f | sort | while read -r jar; do
    if unzip -Z1 "$jar" 'META-INF/*' >/dev/null 2>&1; then
      unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    else
      unzip -q -o "$jar" -d "$dest"
    fi
  done
}
unpack_jars "$AAR_MAIN" "$TARGET/classes"
unpack_jars "$AAR_TEST" "$TARGET/test-classes"

# Library resource dirs (only AARs whose res/ holds files) and their packages.
RES_ARGS=()
PKGS=()
if [ -d "$AAR_MAIN" ]; then
  while read -r manifest; do
    dir=$(dirname "$manifest")
    [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
    [ -n "$pkg" ] || { echo "android-prep: no package in $manifest" >&2; exit 1; }
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$pkg")
  done < <(find "$AAR_MAIN" -name AndroidManifest.xml -type f | sort)
fi

EXTRA=()
if [ ${#PKGS[@]} -gt 0 ]; then
  EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
fi

rm -rf "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT"
# First -S wins: the app's res/ overrides the libraries'.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  -F "$OUT/poc-res.apk" \
  "${EXTRA[@]}"
echo "android-prep: R.java for the app and ${PKGS[*]}; resources in $OUT/poc-res.apk"
