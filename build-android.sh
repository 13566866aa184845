#!/usr/bin/env bash
# Run by the Maven build in target/: unpacks the AARs onto the class paths, makes R and the
# resources .ap_ with aapt, and builds native-lib for this machine. Args: project dir, java.home.
set -e
src=$1 jdk=$2 res= pkgs=
mkdir -p classes test-classes r native
for a in aars/*/*.aar; do
  # aars/test holds the main AARs too: those go to classes once
  case $a in aars/test/*) [ ! -e "aars/main/${a#aars/test/}" ] || continue; out=test-classes;; *) out=classes;; esac
  d=aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M "$src/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$src/src/main/res" $res \
  -A "$src/src/main/assets" --extra-packages "com.examsnet.commonlibrary$pkgs" -J r -F resources.ap_
g++ -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" "$src/src/main/cpp/native-lib.cpp" \
  -o native/libnative-lib.so
