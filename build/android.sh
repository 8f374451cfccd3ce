#!/usr/bin/env bash
# Does what the Android Gradle plugin would do for this Maven build: unpacks the AARs that
# maven-dependency-plugin copied into target/aars (their classes into target/classes), compiles
# the app's res and the libraries' res with Debian's aapt into R.java and target/resources.ap_
# (which Robolectric reads), and writes com.example.mapboss.BuildConfig.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/r
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$t/classes" "$gen/com/example/mapboss" src/main/assets
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 cannot read some things that aapt2 wrote into the AARs' res
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --max-res-version 29 \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$framework" \
    -J "$gen" -F "$t/resources.ap_" --extra-packages "$extra"
cat > "$gen/com/example/mapboss/BuildConfig.java" <<'EOF'
package com.example.mapboss;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    // The app's backend and the WeChat API base; this build points both at the stand-in server
    // of stubs/ on this machine (README). Tests set them to the port their server took.
    public static String SERVER_ADDRESS = "http://127.0.0.1:8080";
    public static String WECHAT_API_HOST = "http://127.0.0.1:8080/";
    // The pass that the backend's payment API asks of the app, kept with the build's settings.
    public static final String PAY_PASS = "YOUR_PASS";
}
EOF
