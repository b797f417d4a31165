#!/usr/bin/env bash
# What Android's Gradle plugin would do, run by Maven before compiling: unpacks the libraries that
# pom.xml copies into target/dependency, links their resources and the app's with Debian's aapt into
# R classes and the resource file Robolectric reads, and makes the certificate of the store stand-in.
set -e
cd "$(dirname "$0")/target"
top=$(cd .. && pwd)
rm -rf aar ids gen && mkdir -p aar ids/res/values gen classes test-classes/com/android/tools
for f in dependency/*.aar; do
  d=aar/$(basename "$f" .aar)
  mkdir "$d" && (cd "$d" && jar xf "../../$f")
  [ ! -f "$d/classes.jar" ] || (cd classes && jar xf "../$d/classes.jar")
done
for f in dependency/*.jar; do (cd classes && jar xf "../$f"); done
# aapt (1) reads neither aapt2's <id> form nor a format on android: attributes, and material refers
# to ids before it defines them.
sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' aar/*/res/values/values.xml
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' aar/*/res | sed -E 's/.*\///' | sort -u | sed 's/.*/<item type="id" name="&"\/>/'
  echo '</resources>'; } > ids/res/values/ids.xml
res=() pkgs=()
for d in aar/*/; do
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -S ids/res -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "$extra" \
  -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/target/resources.ap_
android_custom_package=br.com.dalnono.loja
END
rm -f loja.p12 confia.p12
keytool -genkeypair -keystore loja.p12 -storepass loja123 -alias loja -keyalg RSA -validity 3650 \
  -dname CN=store.example -ext san=dns:store.example,dns:painel.example 2>/dev/null
keytool -exportcert -keystore loja.p12 -storepass loja123 -alias loja -rfc |
  keytool -importcert -noprompt -keystore confia.p12 -storepass loja123 -alias loja 2>/dev/null
