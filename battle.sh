#!/usr/bin/env bash
# Plays crazy.battle (hope.Identity against sample.Crazy) in Debian's Robocode, in its window.
# Extra arguments go to Robocode, e.g. headless: ./battle.sh -nodisplay -results target/results.txt
set -e
cd "$(dirname "$0")"
jar=target/hope-1.0.jar
if [ ! -f $jar ] || [ -n "$(find src pom.xml -newer $jar)" ]; then mvn -q -B package; fi
home=target/robocode
mkdir -p $home
cp -r /usr/share/games/robocode/robots $home/
cp $jar $home/robots/
exec java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-opens=java.desktop/sun.awt=ALL-UNNAMED \
	-DWORKINGDIRECTORY=$home -cp /usr/share/java/robocode.jar robocode.Robocode -battle "$PWD/crazy.battle" "$@"
