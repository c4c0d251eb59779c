#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs onto the class path, compiles the app's and the
# AARs' resources with aapt into R.java and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
# The Kotlin sources: every file under src/main/java but those in build/out-of-build.txt.
# Their list goes to target/app-sources.properties, which Maven reads before Kotlin compiles.
files=$(cd src/main/java && find . -name '*.kt' | sed 's#^\./##' | sort | while read -r f; do
  grep -qxF "$f" ../../../build/out-of-build.txt || printf '%s,' "$PWD/$f"
done)
mkdir -p $t
echo "app.source.files=${files}$PWD/stubs/sdk" > $t/app-sources.properties
mkdir -p $t/aar-x $t/aar-res $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
pkgs=()
res=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  # Test-only AARs (Robolectric's) go on the test class path and bring no resources.
  test=; case $aar in $t/aar-test/*) [ -f "$t/aar/$name.aar" ] && continue; test=1 ;; esac
  x=$t/aar-x/$name
  if [ ! -f "$x/.done" ] || [ "$aar" -nt "$x/.done" ]; then
    rm -rf "$x" "$t/aar-res/$name"
    mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    out=$t/classes
    [ -n "$test" ] && out=$t/test-classes
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
    done
    if [ -d "$x/res" ]; then
      # aapt 1 reads neither <id name=".."/> in values, formats on android: attrs, nor "@id/" refs.
      cp -r "$x/res" "$t/aar-res/$name"
      find "$t/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$t/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$x/.done"
  fi
  [ -n "$test" ] && continue
  if [ -d "$t/aar-res/$name" ]; then
    res+=(-S "$t/aar-res/$name")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" $( [ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalnonia.transfer
PROPS
