#!/usr/bin/env bash
# Build step of pom.xml (generate-sources): unpacks every AAR that maven-dependency-plugin copied to
# target/aars. Its classes go onto the class path (target/classes; androidx.test's into target/test-classes),
# its resources are linked with the app's by Debian's aapt into the R classes (target/generated-sources/r)
# and target/resources.ap_, which Robolectric loads.
set -eu
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=""
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar/$n
  unzip -qo "$a" -d "$d"
  dest=$t/classes
  case $n in monitor-*|espresso-*) dest=$t/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qqo "$j" -d "$dest"
    rm -rf "$dest/META-INF"
  done
  [ $dest = $t/classes ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p" ;; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J $t/generated-sources/r --extra-packages "${pkgs#:}" -F $t/resources.ap_
# The project holds its own com.tornerix.tiik.Manifest
rm -f $t/generated-sources/r/com/tornerix/tiik/Manifest.java
