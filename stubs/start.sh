#!/usr/bin/env bash
# Starts the stand-ins in the background and waits until both listen: the central server
# (HTTPS, localhost:8443) and a network LED zone (HTTP, 127.0.0.1:80, so run as root).
# Stop them with: kill $(cat stubs/*.pid)
cd "$(dirname "$0")"
python3 central_server.py > central_server.log 2>&1 & echo $! > central_server.pid
python3 zone.py 80 > zone.log 2>&1 & echo $! > zone.pid
for log in central_server.log zone.log; do
    for i in $(seq 100); do grep -q ready $log && break; sleep 0.2; done
    grep -q ready $log || { cat $log; exit 1; }
done
