#!/bin/bash
# Starts and stops what runs beside the app on this machine (all on 127.0.0.1):
#   mosquitto (MQTT broker, 1883, stubs/mosquitto.conf), nginx (WebDAV storage, 8082, stubs/nginx.conf)
#   and the chat-server stand-in (stubs/server/ChatServer.java, a Paho client on the broker).
# Usage: stubs/servers.sh start | stop | status | cmd "<chat server command>"
#   start is idempotent (what is already running is left alone) and waits until each one is ready.
#   MIN_APP_VERSION=<n> stubs/servers.sh start  gives the chat server a starting minimal app version.
# Runtime files (pids, logs, password file, command pipe): /tmp/chat-servers; stored files: /tmp/chat-storage.
set -u
STUBS=$(cd "$(dirname "$0")" && pwd)
RUN=/tmp/chat-servers   # also named in mosquitto.conf (password file)
STORAGE=/tmp/chat-storage   # also named in nginx.conf
FIFO=$RUN/chat-server.cmd
M2=${M2_REPO:-$HOME/.m2/repository}
PAHO=$M2/org/eclipse/paho/org.eclipse.paho.client.mqttv3/1.2.5/org.eclipse.paho.client.mqttv3-1.2.5.jar
GSON=$M2/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar

# alive <name> <word in its command line>: the pid recorded for <name> runs and is that program
alive() {
    local pid
    pid=$(cat "$RUN/$1.pid" 2>/dev/null) || return 1
    [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q -- "$2"
}

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# wait_until <seconds> <name> <command...>: true once the command succeeds while the process launched as <name> runs
wait_until() {
    local deadline=$((SECONDS + $1)) name=$2
    shift 2
    until "$@"; do
        if ! kill -0 "$(cat "$RUN/$name.pid")" 2>/dev/null || [ $SECONDS -ge $deadline ]; then
            echo "$name did not come up; end of $RUN/$name.log:" >&2
            tail -n 20 "$RUN/$name.log" >&2
            return 1
        fi
        sleep 0.2
    done
}

# launch <name> <command...>: runs it in the background with its log, records its own pid
launch() {
    local name=$1
    shift
    rm -f "$RUN/$name.log"   # a ready line left by an earlier run must not count
    nohup "$@" > "$RUN/$name.log" 2>&1 < /dev/null &
    echo $! > "$RUN/$name.pid"
}

start_mosquitto() {
    if alive mosquitto mosquitto; then echo "mosquitto already running (pid $(cat "$RUN/mosquitto.pid"))"; return 0; fi
    if port_open 1883; then echo "port 1883 is taken by another process" >&2; return 1; fi
    rm -f "$RUN/mosquitto.passwd"
    mosquitto_passwd -b -c "$RUN/mosquitto.passwd" user MQTT_PASSWORD_PLACEHOLDER || return 1
    chmod 600 "$RUN/mosquitto.passwd"
    # started as root, mosquitto 2 drops to the mosquitto user before it reads the password file
    if [ "$(id -u)" = 0 ] && id mosquitto > /dev/null 2>&1; then chown mosquitto: "$RUN/mosquitto.passwd"; fi
    launch mosquitto mosquitto -c "$STUBS/mosquitto.conf"
    wait_until 10 mosquitto port_open 1883 && echo "mosquitto started (pid $(cat "$RUN/mosquitto.pid"))"
}

start_nginx() {
    if alive nginx nginx; then echo "nginx already running (pid $(cat "$RUN/nginx.pid"))"; return 0; fi
    if port_open 8082; then echo "port 8082 is taken by another process" >&2; return 1; fi
    mkdir -p "$RUN/nginx/logs" "$RUN/nginx/tmp" "$STORAGE"
    if [ "$(id -u)" = 0 ]; then chown www-data: "$STORAGE"; fi   # nginx.conf: user www-data
    launch nginx nginx -p "$RUN/nginx/" -c "$STUBS/nginx.conf"
    wait_until 10 nginx port_open 8082 && echo "nginx started (pid $(cat "$RUN/nginx.pid"))"
}

start_chat() {
    if alive chat-server ChatServer; then echo "chat server already running (pid $(cat "$RUN/chat-server.pid"))"; return 0; fi
    if [ ! -f "$PAHO" ]; then mvn -q dependency:get -Dartifact=org.eclipse.paho:org.eclipse.paho.client.mqttv3:1.2.5 || return 1; fi
    if [ ! -f "$GSON" ]; then mvn -q dependency:get -Dartifact=com.google.code.gson:gson:2.8.9 || return 1; fi
    [ -p "$FIFO" ] || { rm -f "$FIFO"; mkfifo "$FIFO"; } || return 1
    launch chat-server java -Dchat.fifo="$FIFO" -cp "$PAHO:$GSON" "$STUBS/server/ChatServer.java" ${MIN_APP_VERSION:-}
    wait_until 90 chat-server grep -q "chat server ready" "$RUN/chat-server.log" \
        && echo "chat server started (pid $(cat "$RUN/chat-server.pid"))"
}

stop_one() {
    local name=$1 word=$2 pid i
    if alive "$name" "$word"; then
        pid=$(cat "$RUN/$name.pid")
        kill "$pid"
        for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
        if kill -0 "$pid" 2>/dev/null; then kill -9 "$pid"; fi
        echo "$name stopped (pid $pid)"
    else
        echo "$name not running"
    fi
    rm -f "$RUN/$name.pid"
}

case "${1:-}" in
    start)
        mkdir -p "$RUN"
        start_mosquitto && start_nginx && start_chat
        ;;
    stop)
        stop_one chat-server ChatServer
        stop_one nginx nginx
        stop_one mosquitto mosquitto
        ;;
    status)
        for s in "mosquitto mosquitto" "nginx nginx" "chat-server ChatServer"; do
            set -- $s
            if alive "$1" "$2"; then echo "$1 running (pid $(cat "$RUN/$1.pid"))"; else echo "$1 not running"; fi
        done
        ;;
    cmd)
        shift
        alive chat-server ChatServer || { echo "chat server not running" >&2; exit 1; }
        size=$(stat -c %s "$RUN/chat-server.log")
        printf '%s\n' "$*" | timeout 5 tee "$FIFO" > /dev/null || { echo "could not write $FIFO" >&2; exit 1; }
        sleep 0.5
        tail -c +$((size + 1)) "$RUN/chat-server.log"   # what the command printed
        ;;
    *)
        echo "usage: $0 start | stop | status | cmd \"<command>\"" >&2
        exit 2
        ;;
esac
