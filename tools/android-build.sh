#!/bin/sh
# Unpacks every AAR listed in target/aars.txt: its classes go to target/classes (on the compile and test class
# paths), its res/ to target/aar/NAME/res with the fix-ups Debian's aapt (v1) needs. Then aapt links the app's
# res/ with the libraries' into target/resources.ap_ (read by Robolectric) and writes the R classes.
set -eu
TARGET=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$TARGET/aar" "$TARGET/classes" "$TARGET/generated-sources/aapt"

FIRST=""
RES_DIRS=""
PACKAGES=""
for aar in $(tr ":" " " < "$TARGET/aars.txt"); do
  name=$(basename "$aar" .aar)
  dir="$TARGET/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$TARGET/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$TARGET/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
      rm -rf "$dir"/res/*-v3[0-9]* "$dir"/res/*-v3[0-9]
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g' {} +
      find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    case "$name" in
      material-*) FIRST="-S $dir/res $FIRST" ;;
      appcompat-*) FIRST="$FIRST -S $dir/res" ;;
      *) RES_DIRS="$RES_DIRS -S $dir/res" ;;
    esac
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      PACKAGES="$PACKAGES:$pkg"
    fi
  fi
done

# the app's res first so that it wins, then material, then the rest
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $FIRST $RES_DIRS -A src/main/assets \
  -I "$FRAMEWORK" -J "$TARGET/generated-sources/aapt" \
  --extra-packages "${PACKAGES#:}" -F "$TARGET/resources.ap_"
