#!/bin/bash
# Starts the client: builds what is missing, writes the host's config.ini and launches the
# Eclipse workbench on Equinox with the client's plug-ins. Uses $DISPLAY; starts Xvfb where none is set.
# Env: RTC_WORKSPACE (workspace folder, default run/workspace); extra arguments go to the launcher.
# As the platform launcher: the install's run/plugin_customization.ini is the plug-in customization,
# merged with a -pluginCustomization file given here (its values win); the -D lines of
# <workspace>/.config/rcpinstall.properties go to the JVM; exit code 23 (restart) starts it again.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
mvn -B -q package -DskipTests
if [ ! -f run/plugins/.copied ] || [ host/pom.xml -nt run/plugins/.copied ]; then
  rm -rf run/plugins
  mvn -B -q -f host/batik-wrap/pom.xml install
  mvn -B -q -f host/pom.xml package
  touch run/plugins/.copied
fi
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:99
  if ! xdpyinfo -display "$DISPLAY" >/dev/null 2>&1 && [ ! -e /tmp/.X11-unix/X99 ]; then
    Xvfb "$DISPLAY" -screen 0 1280x800x24 -nolisten tcp >run/xvfb.log 2>&1 &
    sleep 2
  fi
fi
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
WS=${RTC_WORKSPACE:-$ROOT/run/workspace}
args=(); custom=
while [ $# -gt 0 ]; do
  if [ "$1" = -pluginCustomization ] && [ $# -gt 1 ]; then custom=$2; shift 2; else args+=("$1"); shift; fi
done
mkdir -p run/config "$WS/.config"
touch run/plugin_customization.ini "$WS/.config/rcpinstall.properties"
while true; do
  # config.ini: every bundle of the host, the client's classes bundle and its plug-ins (started)
  entries=()
  # as the configurator: not the plug-ins that platform.xml's install site excludes (disabled, replaced)
  excluded=,$(sed -n '/<site [^>]*url="platform:\/base\/"/s/.* list="\([^"]*\)".*/\1/p' run/config/org.eclipse.update/platform.xml 2>/dev/null || true),
  for j in run/plugins/*.jar; do
    case "$excluded" in *",${j#run/},"*) continue ;; esac
    bsn=$(unzip -p "$j" META-INF/MANIFEST.MF | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
    case "$bsn" in
      ''|org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
      org.apache.felix.scr) sfx='@1:start' ;;
      org.eclipse.equinox.common|org.eclipse.equinox.event) sfx='@2:start' ;;
      org.eclipse.core.runtime|org.eclipse.equinox.useradmin) sfx='@start' ;;
      *) sfx='' ;;
    esac
    entries+=("reference\\:file\\:$ROOT/$j$sfx")
  done
  entries+=("reference\\:file\\:$(ls "$ROOT"/target/rtc-client-*.jar)")
  for p in src/main/plugins/*/ stubs/plugins/*/; do entries+=("reference\\:file\\:$ROOT/${p%/}@start"); done
  {
    echo "osgi.bundles=$(IFS=,; echo "${entries[*]}")"
    echo "osgi.bundles.defaultStartLevel=4"
    echo "eclipse.ignoreApp=false"
  } > run/config/config.ini
  # a clean start (framework and registry caches) without osgi.clean: with it the configurator configures every feature found again
  rm -rf run/config/org.eclipse.osgi run/config/org.eclipse.core.runtime
  { cat run/plugin_customization.ini; echo; if [ -n "$custom" ]; then cat "$custom"; fi; } > run/config/plugin_customization.ini
  # unescaped as a properties file reader does: \uXXXX is the character, \x is x
  mapfile -t jvmargs < <(grep '^-D' "$WS/.config/rcpinstall.properties" | perl -CO -pe 's/\\(?:u([0-9a-fA-F]{4})|(.))/defined $1 ? chr hex $1 : $2/ge')
  rc=0
  java "${jvmargs[@]}" -Dosgi.framework="file:$(ls "$ROOT"/run/plugins/org.eclipse.osgi-[0-9]*.jar)" \
    -jar "$(ls run/plugins/org.eclipse.equinox.launcher-*.jar)" -install "$ROOT/run" \
    -configuration "$ROOT/run/config" -data "$WS" -pluginCustomization "$ROOT/run/config/plugin_customization.ini" \
    -application com.ibm.collaboration.realtime.application.RTCApplication -consoleLog "${args[@]}" || rc=$?
  [ $rc -eq 23 ] || exit $rc
done
