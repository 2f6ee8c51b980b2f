#!/usr/bin/env bash
# Build step called by pom.xml (antrun, generate-sources): unpacks the AAR dependencies, makes R
# and the resource package with Debian's aapt, and writes the class paths and Robolectric's
# test_config.properties. Usage: android-prepare.sh <basedir> <target dir>
set -euo pipefail
base=$1; target=$2
deps=$target/deps; aars=$target/aar; gen=$target/generated-sources/r
rm -rf "$aars" "$gen"; mkdir -p "$aars" "$gen" "$target/test-config/com/android/tools"

jars=(); packages=(); resdirs=()
for aar in "$deps"/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && jars+=("$lib"); done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither <id name=".."/> nor android:lStar (API 31).
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g; s/android:lStar/android_lStar/g'
    resdirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${resdirs[@]}" --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"

(IFS=,; echo "${jars[*]}") > "$target/cp-aar.txt"  # surefire splits its additional elements at commas
# test-parameter-injector carries Kotlin 2.2 metadata; Robolectric loads it from the test class path.
all=("${jars[@]}"); for jar in "$deps"/*.jar; do [[ $jar == */test-parameter-injector-* ]] || all+=("$jar"); done
(IFS=:; echo "${all[*]}") > "$target/cp-all.txt"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenlerel.swordholder
PROPS

# kapt reads the Kotlin sources alone: the first commit's PassageDao_Impl.java stays the one used.
rm -rf "$target/kapt-src"; mkdir -p "$target/kapt-src"
(cd "$base/src/main/java" && find . -name '*.kt' -exec cp --parents {} "$target/kapt-src" \;)
(cd "$base/stubs/android" && find . -name '*.kt' -exec cp --parents {} "$target/kapt-src" \;)
