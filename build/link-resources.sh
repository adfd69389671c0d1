#!/bin/sh
# Part of the Maven build (pom.xml, generate-sources): unpacks the AARs that Maven copied to
# $1/aar, puts their classes.jar in $1/aar-classes, and links the project's resources and assets
# with every AAR's resources into one resource table ($1/aapt/resources.apk) with aapt2, making
# the R classes in $1/aapt/gen. The ids that src/main/java/io/cloudx/sdk/R.java holds are pinned
# by build/stable-ids.txt, and that hand-written R.java stays the one compiled.
set -e
out=$1
framework=$2
aapt=$out/aapt
rm -rf "$aapt" "$out/aar-classes"
mkdir -p "$aapt/aars" "$aapt/gen" "$out/aar-classes"
packages=""
overlays=""
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aapt/aars/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$out/aar-classes/$name.jar"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$aapt/$name.zip"
    overlays="$overlays -R $aapt/$name.zip"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt2 compile --dir src/main/res -o "$aapt/project.zip"
aapt2 link -o "$aapt/resources.apk" -I "$framework" --manifest src/main/AndroidManifest.xml \
  -A src/main/assets "$aapt/project.zip" $overlays --auto-add-overlay \
  --stable-ids build/stable-ids.txt --java "$aapt/gen" --extra-packages "${packages#:}"
rm -f "$aapt/gen/io/cloudx/sdk/R.java"
