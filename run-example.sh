#!/usr/bin/env bash
# Builds the filter, installs example/ as the ROOT application of a Tomcat 9 unpacked into target/,
# and runs Tomcat in the foreground: the application on http://127.0.0.1:8080/, the monitor on 7943.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
  -Dartifact=org.apache.tomcat:tomcat:9.0.98:tar.gz -DoutputDirectory=target
home=target/apache-tomcat-9.0.98
rm -rf "$home/webapps/ROOT"
cp -r example "$home/webapps/ROOT"
mkdir -p "$home/webapps/ROOT/WEB-INF/lib"
cp target/tomcat-monitor-1.0.6.jar "$home/webapps/ROOT/WEB-INF/lib/"
exec bash "$home/bin/catalina.sh" run
