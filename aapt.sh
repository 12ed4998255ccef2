#!/bin/bash
# Maven の generate-sources から呼ぶ。各 AAR のクラスを target/classes に展開し、
# Debian の aapt でアプリと各ライブラリのリソースから R.java と resources.ap_ を作る。
set -e
cd target
rm -rf aar-res generated-sources/r
mkdir -p aar-res generated-sources/r classes
res=""
packages=""
for aar in aar/*.aar; do
    dir=aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d classes
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 の読めない書き方を直す
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's/<id name=("[^"]*")\s*\/>/<item type="id" name=\1\/>/g' \
            -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
            -e 's/"@id\//"@+id\//g' {} +
        res="$res -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
        # play:core の R はソースにある
        if [ "$package" != com.google.android.play.core.client ]; then
            packages="$packages:$package"
        fi
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J generated-sources/r -F resources.ap_
