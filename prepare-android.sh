#!/bin/sh
# Run by pom.xml: AARs onto the class path (SmartRefreshLayout's with AndroidX names), R from aapt.
set -e
t=target; mkdir -p $t/aar $t/classes $t/gen
S=; P=com.huishangmen.communityclient:com.classic.common
for a in $t/dependency/*.aar; do
  d=$t/aar/$(basename $a); unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ ! -d $d/res ] || S="$S -S $d/res"
  [ ! -s $d/R.txt ] || P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
find $t/classes/com/scwang -name '*.class' | xargs perl -0777 -i -pe '
  $p = 10; $r = substr $_, 0, 10; %w = (3,5,4,5,5,9,6,9,7,3,8,3,9,5,10,5,11,5,12,5,15,4,16,3,17,5,18,5,19,3,20,3);
  for ($i = 1; $i < unpack "n", substr $_, 8, 2; $i++) {
    $g = ord substr $_, $p, 1;
    if ($g != 1) { $r .= substr $_, $p, $w{$g}; $p += $w{$g}; $i += $g == 5 || $g == 6; next }
    $s = substr $_, $p + 3, unpack "n", substr $_, $p + 1, 2; $p += 3 + length $s;
    $s =~ s{android/support/v4/view/ViewPager}{androidx/viewpager/widget/ViewPager}g;
    $s =~ s{android/support/v4/(view|content|widget)/}{androidx/core/$1/}g;
    $s =~ s{android/support/v7/widget/RecyclerView}{androidx/recyclerview/widget/RecyclerView}g;
    $s =~ s{android/support/v4/app/}{androidx/fragment/app/}g;
    $r .= chr(1) . pack("n", length $s) . $s;
  }
  $_ = $r . substr $_, $p'
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen --extra-packages $P -F $t/app.ap_
find $t/gen -name R.java | xargs javac -nowarn -encoding UTF-8 -d $t/classes
