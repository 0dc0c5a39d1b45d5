#!/bin/bash
# Unpacks the AARs that copy-dependencies put in target/aar: their classes go on the class paths,
# their res/ folders are compiled with the app's by Debian's aapt into R and the resources apk.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/aapt
res=() pkgs=()
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $(basename "$dir") in monitor|espresso-idling-resource) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out && rm -rf $out/META-INF
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id name="x"/> inside <resources>
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J $t/generated-sources/aapt -F $t/mp4compressor.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
