#!/usr/bin/env bash
# usage: bash dorsavo.sh test                        install what is missing, build, run every test
#        bash dorsavo.sh ide [workspace]             start the Eclipse IDE with the Dorsavo plug-ins
#        bash dorsavo.sh example WORKSPACE PROJECT name=value...   the debug-command example
set -euo pipefail
cd "$(dirname "$0")"
MVN=.tools/apache-maven-3.9.16/bin/mvn
ARCH=$(uname -m); [ "$ARCH" = aarch64 ] || ARCH=x86_64
IDE=product/target/products/dorsavo.ide/linux/gtk/$ARCH

# the runners start Derby and Tomcat with the java on PATH: Java 17
java17() {
  JAVA_HOME=$(ls -d /usr/lib/jvm/java-17-openjdk-* 2>/dev/null | head -n 1)
  export JAVA_HOME PATH=$JAVA_HOME/bin:$PATH
}

install() {
  local missing=()
  ls -d /usr/lib/jvm/java-17-openjdk-* >/dev/null 2>&1 || missing+=(openjdk-17-jdk-headless)
  command -v mvn >/dev/null || missing+=(maven)
  command -v xvfb-run >/dev/null || missing+=(xvfb xauth)
  dpkg -s libgtk-3-0 >/dev/null 2>&1 || missing+=(libgtk-3-0)
  command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
  if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
  fi
  java17
  if [ ! -x "$MVN" ]; then
    # outside the project, whose build needs Maven 3.9
    mkdir -p .tools && (cd .tools &&
      mvn -B -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.16:tar.gz:bin -DoutputDirectory=. &&
      tar xzf apache-maven-3.9.16-bin.tar.gz)
  fi
}

# PostgreSQL on localhost:5432, its postgres user with the password the tests use
postgres() {
  local version
  version=$(ls /etc/postgresql | sort -n | tail -n 1)
  pg_ctlcluster "$version" main status >/dev/null 2>&1 || pg_ctlcluster "$version" main start
  su postgres -c "psql -q -c \"ALTER USER postgres PASSWORD 'dorsavo'\""
}

case "${1:-}" in
  test)
    install
    postgres
    xvfb-run -a -s "-screen 0 1280x1024x24" "$MVN" -B clean verify
    ;;
  ide)
    java17
    java -jar "$IDE"/plugins/org.eclipse.equinox.launcher_*.jar -data "${2:-$HOME/dorsavo-workspace}" -consoleLog
    ;;
  example)
    java17
    ws=$2; shift 2
    java -jar "$IDE"/plugins/org.eclipse.equinox.launcher_*.jar -data "$ws" -consoleLog -nosplash \
      -application org.dorsavo.example.sendCommand "$@"
    ;;
  *)
    sed -n '2,4p' "$0"; exit 2
    ;;
esac
