# Run by Maven at generate-sources: fetches the AndroidX libraries (flat, non-transitive), unzips their classes
# into target/classes, and has Debian's aapt make R.java and target/app.ap_ (read by Robolectric).
set -e
mkdir -p target/x target/r
cd target
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>d</groupId><artifactId>d</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
while read g v a; do for a in $a; do t=aar; case $a in *.jar) t=jar a=${a%.jar};; esac
echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type></artifactItem>"; done; done <<'E'
androidx.activity 1.9.3 activity activity-compose
androidx.arch.core 2.2.0 core-common.jar core-runtime
androidx.collection 1.4.4 collection-jvm.jar
androidx.compose.animation 1.7.6 animation-android animation-core-android
androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
androidx.compose.material 1.7.6 material-icons-core-android material-icons-extended-android material-ripple-android
androidx.compose.material3 1.3.1 material3-android
androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android ui-test-android ui-test-junit4-android
androidx.core 1.13.1 core core-ktx
androidx.customview 1.0.0 customview-poolingcontainer
androidx.emoji2 1.3.0 emoji2
androidx.lifecycle 2.8.7 lifecycle-common-jvm.jar lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android lifecycle-viewmodel-savedstate
androidx.savedstate 1.2.1 savedstate
androidx.tracing 1.1.0 tracing
androidx.test 1.5.0 core
androidx.test 1.8.0 monitor
androidx.test.espresso 3.5.0 espresso-core
androidx.test.espresso 3.7.0 espresso-idling-resource
androidx.test.ext 1.1.5 junit
org.hamcrest 1.3 hamcrest-library.jar
org.jetbrains.kotlinx 1.7.3 kotlinx-coroutines-test-jvm.jar
E
echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > d.xml
mvn -B -q -f d.xml dependency:copy
for f in target/dependency/*; do case $f in
*.jar) unzip -qo $f -d classes;;
*) n=x/$(basename $f .aar); unzip -qo $f -d $n; unzip -qo $n/classes.jar -d classes;; esac; done
S=; P=
for n in x/*; do [ -d $n/res ] && S="$S -S $n/res"; [ -s $n/R.txt ] && P=$P:$(grep -o 'package="[^"]*"' $n/AndroidManifest.xml | cut -d'"' -f2); done
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $S --extra-packages ${P#:} -J r -F app.ap_
javac -d classes $(find r -name R.java)
