#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy put every AAR and jar in target/aar/.
#  1. unzip each jar, and each AAR to target/aar/<name>/ with its classes.jar (+ libs/*.jar), into target/classes
#  2. aapt: compile the app's res + every AAR's res/ -> target/resources.ap_ + the app's R.java, then a
#     small R.java for every AAR package that has resources (non-empty R.txt). Needs sh, unzip, sed, awk.
set -eu
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null 2>&1 || [ ! -f $FW ]; then
  if [ "$(id -u)" = 0 ]; then
    echo "android-res.sh: installing aapt android-framework-res"
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
  else
    echo "android-res.sh: run 'apt-get install aapt android-framework-res' first" >&2; exit 1
  fi
fi

mkdir -p $T/classes
RES=""; PKGS=""
for j in $T/aar/*.jar; do
  if [ ! -f $T/classes/.libs ] || [ "$j" -nt $T/classes/.libs ]; then unzip -qo "$j" -d $T/classes; fi
done
touch $T/classes/.libs
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
    done
    # values that aapt (v1) rejects but aapt2 accepts: <id name=..> and a format= on android: attrs
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' | xargs -r sed -i -e 's|<id name=|<item type="id" name=|g' \
        -e 's|</id>|</item>|g' -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g'
    fi
  fi
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done

# aapt (v1) has no 'navigation' resource type: compile res/navigation/*.xml as xml/, rewrite @navigation/
# references, and add an R.navigation alias class to the app's R.java afterwards.
rm -rf $T/res $T/generated-sources/r && mkdir -p $T/generated-sources/r && cp -r src/main/res $T/res
NAVS=""
if [ -d $T/res/navigation ]; then
  mkdir -p $T/res/xml
  for f in $T/res/navigation/*.xml; do
    n=$(basename "$f" .xml)
    if [ -e "$T/res/xml/$n.xml" ]; then echo "navigation/$n.xml clashes with xml/$n.xml" >&2; exit 1; fi
    mv "$f" $T/res/xml/; NAVS="$NAVS $n"
  done
  rmdir $T/res/navigation
  grep -rl '@navigation/' $T/res | xargs -r sed -i 's|@navigation/|@xml/|g'
fi
# aapt (v1) resolves @id/x only if x is already defined (aapt2 allows forward references): use @+id/ outside values
find $T/res -name '*.xml' ! -path '*/values*' | xargs -r sed -i 's|"@id/|"@+id/|g'

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S $T/res $RES -I $FW -J $T/generated-sources/r -F $T/resources.ap_

# R for each library package: a tiny class whose nested classes extend the app's (library bytecode reads
# androidx/appcompat/R$styleable.ActionBar etc. with getstatic, which also finds inherited static fields).
# Far smaller than aapt --extra-packages, which writes a full 2 MB copy of R.java per package.
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
R=$T/generated-sources/r/$(echo "$PKG" | tr . /)/R.java
sed -i 's/public static final class /public static class /' "$R"
TYPES=$(sed -n 's/^    public static class \([a-z_]*\) {$/\1/p' "$R")
for p in $(echo "$PKGS" | tr : '\n' | sort -u); do
  if [ "$p" = "$PKG" ]; then continue; fi
  f=$T/generated-sources/r/$(echo "$p" | tr . /)/R.java; mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $PKG.R.$t {}"; done; echo "}"; } > "$f"
done

if [ -n "$NAVS" ]; then
  awk -v navs="$NAVS" '
    BEGIN { n = split(navs, a, " "); for (i = 1; i <= n; i++) want[a[i]] = 1 }
    /public static class xml/ { inxml = 1 }
    inxml && /public static final int/ { s = $0; sub(/.*int /, "", s); sub(/=.*/, "", s); if (s in want) nav = nav $0 "\n" }
    inxml && /^    }/ { inxml = 0 }
    { lines[NR] = $0 }
    END { for (i = 1; i < NR; i++) print lines[i]
          print "    public static final class navigation {"; printf "%s", nav; print "    }"; print lines[NR] }
  ' "$R" > "$R.tmp" && mv "$R.tmp" "$R"
fi
