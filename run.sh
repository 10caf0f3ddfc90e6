#!/bin/sh
# Builds the EHS bundle and the stubs bundle, then starts Apache Felix with the Gogo shell.
cd "$(dirname "$0")" && mvn -q -DskipTests package && exec java -Dfelix.config.properties=file:felix.properties -jar target/felix/org.apache.felix.main.jar
