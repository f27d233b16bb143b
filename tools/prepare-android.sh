#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aars on the class path, merges their resources with the
# app's through Debian's aapt (R classes and the resource apk), and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
manifest=$target/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=() packages=() registrars=()
for aar in "$target"/aars/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [[ -d $dir/res ]]; then
    # aapt 1 rewrites: <id name=""/> items, android: attrs with a format, forward @id references.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  if [[ -f $dir/AndroidManifest.xml ]]; then
    while read -r name; do registrars+=("$name"); done < <(grep -o 'com\.google\.firebase\.components:[A-Za-z0-9_.$]*' "$dir/AndroidManifest.xml" || true)
  fi
done

# Firebase finds its components through meta-data that the AARs' manifests bring (Gradle merges them).
meta=""
for name in $(printf '%s\n' "${registrars[@]}" | sort -u); do
  meta+="            <meta-data android:name=\"$name\" android:value=\"com.google.firebase.components.ComponentRegistrar\" />\n"
done
service="        <service android:name=\"com.google.firebase.components.ComponentDiscoveryService\" android:exported=\"false\">\n$meta        </service>\n"
sed "s#</application>#$service    </application>#" src/main/AndroidManifest.xml > "$manifest"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$manifest" -S src/main/res "${res_args[@]}" -A src/main/assets -I "$framework" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/$manifest
android_custom_package=com.tallavex.genie
PROPS
