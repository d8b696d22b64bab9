#!/bin/bash
# Makes the AARs that Maven copied to TARGET/aar usable: the support-library ones are jetified, the classes of
# every AAR are unpacked into TARGET/classes (test AARs into TARGET/test-classes), and aapt writes R for the app and
# each library package, and TARGET/resources.ap_ that Robolectric reads.
# Usage: build/prepare.sh TARGET JETIFIER_CLASSPATH
set -e
T=$1
CP=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
SUPPORT="com.afollestad.material-dialogs.core me.zhanghai.android.materialprogressbar.library
 com.github.ksoichiro.android-observablescrollview com.sothree.slidinguppanel.library com.thebluealliance.spectrum
 com.github.chrisbanes.photoview.library"
TESTS="androidx.test.monitor androidx.test.core androidx.test.espresso.espresso-idling-resource"

# AARs: jetify and unpack once, again only when the copied set or this script changes
STAMP="$T/aar-x/.stamp"
STATE="$(ls "$T/aar"; cksum < "$0")"
if [ ! -f "$STAMP" ] || [ "$STATE" != "$(cat "$STAMP")" ]; then
    rm -rf "$T/aar-x" "$T/aar-jet"
    mkdir -p "$T/aar-x" "$T/aar-jet" "$T/classes" "$T/test-classes"
    jet=()
    for p in $SUPPORT; do jet+=("$T/aar/$(cd "$T/aar" && ls "$p"-[0-9]*.aar)"); done
    java -cp "$CP" build/Jetify.java "$T/aar-jet" "${jet[@]}" > /dev/null
    for f in "$T"/aar/*.aar; do
        name=$(basename "$f" .aar)
        src=$f
        [ -f "$T/aar-jet/$name.aar" ] && src="$T/aar-jet/$name.aar"
        unzip -q -o "$src" -d "$T/aar-x/$name"
        dest="$T/classes"
        for t in $TESTS; do case $name in $t-[0-9]*) dest="$T/test-classes";; esac; done
        for jar in "$T/aar-x/$name/classes.jar" "$T"/aar-x/"$name"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
        done
    done
    echo "$STATE" > "$STAMP"
fi

# R and the resource APK
res=()
pkgs=()
for d in "$T"/aar-x/*/; do
    name=$(basename "$d")
    skip=
    for t in $TESTS; do case $name in $t-[0-9]*) skip=1;; esac; done
    [ -n "$skip" ] && continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" "${assets[@]}" -I "$FRAMEWORK" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
