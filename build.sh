#!/usr/bin/env bash
# 由 mvn 在 generate-sources 阶段调用:备齐 Capacitor 与 androidx 的类和资源,再用 aapt 链接资源。
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund --omit=peer

# androidx 的 POM 无法经 Maven 依赖解析,按固定清单逐个取来(不取传递依赖)。
if [ ! -f $T/libs/.done ]; then
  deps="androidx.activity:activity:1.9.2:aar androidx.annotation:annotation-experimental:1.4.1:aar
    androidx.appcompat:appcompat:1.7.0:aar androidx.appcompat:appcompat-resources:1.7.0:aar
    androidx.arch.core:core-runtime:2.2.0:aar androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar
    androidx.core:core:1.15.0:aar androidx.cursoradapter:cursoradapter:1.0.0:aar
    androidx.customview:customview:1.0.0:aar androidx.drawerlayout:drawerlayout:1.0.0:aar
    androidx.emoji2:emoji2:1.3.0:aar androidx.emoji2:emoji2-views-helper:1.2.0:aar
    androidx.fragment:fragment:1.8.4:aar androidx.interpolator:interpolator:1.0.0:aar
    androidx.lifecycle:lifecycle-livedata:2.0.0:aar androidx.lifecycle:lifecycle-livedata-core:2.6.1:aar
    androidx.lifecycle:lifecycle-process:2.4.1:aar androidx.lifecycle:lifecycle-runtime:2.6.2:aar
    androidx.lifecycle:lifecycle-viewmodel:2.6.1:aar androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1:aar
    androidx.loader:loader:1.0.0:aar androidx.profileinstaller:profileinstaller:1.3.1:aar
    androidx.savedstate:savedstate:1.2.1:aar androidx.startup:startup-runtime:1.1.1:aar
    androidx.tracing:tracing:1.2.0:aar androidx.vectordrawable:vectordrawable:1.1.0:aar
    androidx.vectordrawable:vectordrawable-animated:1.1.0:aar androidx.versionedparcelable:versionedparcelable:1.1.1:aar
    androidx.viewpager:viewpager:1.0.0:aar androidx.webkit:webkit:1.12.1:aar org.apache.cordova:framework:10.1.1:aar
    androidx.test:monitor:1.8.0:aar androidx.test.espresso:espresso-idling-resource:3.7.0:aar
    androidx.annotation:annotation-jvm:1.8.1:jar androidx.arch.core:core-common:2.2.0:jar
    androidx.collection:collection-jvm:1.4.2:jar androidx.concurrent:concurrent-futures:1.1.0:jar
    androidx.lifecycle:lifecycle-common:2.6.2:jar androidx.resourceinspection:resourceinspection-annotation:1.0.1:jar
    com.google.guava:listenablefuture:1.0:jar org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar
    org.jetbrains.kotlinx:kotlinx-coroutines-core-jvm:1.6.4:jar org.jetbrains.kotlinx:kotlinx-coroutines-android:1.6.4:jar"
  items=$(for d in $deps; do IFS=: read -r g a v t <<<"$d"
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type></artifactItem>"; done)
  rm -rf $T/libs $T/aar && mkdir -p $T/libs $T/aar $T/classes
  cat > $T/libs/pom.xml <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><outputDirectory>.</outputDirectory><artifactItems>$items</artifactItems></configuration>
</plugin></plugins></build></project>
POM
  mvn -q -f $T/libs/pom.xml dependency:copy
  for f in $T/libs/*.jar; do unzip -qo "$f" -d $T/classes; done
  for f in $T/libs/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
    # aapt v1 不认 <id name=..>,也不认 API 31 的 android:lStar
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
  done
  touch $T/libs/.done
fi

# app 的 res 在前,其余为叠加;只有这些库的类用到各自的 R。
res=(-S src/main/res -S $CAP/res)
for d in $T/aar/*/res; do res+=(-S "$d"); done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A $CAP/assets \
  -F $T/resources.ap_ -J $T/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup

# Robolectric 从测试类路径读取清单与资源包的位置
mkdir -p $T/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" \
  > $T/classes/com/android/tools/test_config.properties
