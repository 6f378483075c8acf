#!/bin/sh
# STAND-IN helper: runs a command while the verification server stand-in
# (stubs/server/VerificationServer.java) listens on 127.0.0.1.
#
#   stubs/with-server.sh CMD [ARG...]
#
# The port is STUB_SERVER_PORT when set, else a free one the server picks. Either way the script
# exports STUB_SERVER_PORT to CMD; the pom turns it into the tests' system property
# stub.server.endpoint (https://127.0.0.1:PORT/api/). The server is stopped afterwards and the
# script exits with CMD's exit code.
set -u
[ $# -gt 0 ] || { echo "usage: $0 CMD [ARG...]" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d)
portfile="$work/port"

java "$here/server/VerificationServer.java" --port "${STUB_SERVER_PORT:-0}" --port-file "$portfile" \
    >"$work/server.log" 2>&1 &
server=$!
stop_server() {
    kill "$server" 2>/dev/null && wait "$server" 2>/dev/null
    rm -rf "$work"
}
trap 'stop_server; exit 130' INT TERM

# wait until it listens (it writes the port file after binding)
i=0
while [ ! -s "$portfile" ]; do
    if ! kill -0 "$server" 2>/dev/null || [ $i -ge 600 ]; then
        echo "$0: the verification server stand-in did not start:" >&2
        cat "$work/server.log" >&2
        stop_server
        exit 1
    fi
    sleep 0.1
    i=$((i + 1))
done
STUB_SERVER_PORT=$(cat "$portfile")
export STUB_SERVER_PORT
echo "$0: verification server stand-in on https://127.0.0.1:$STUB_SERVER_PORT/api/" >&2

"$@"
status=$?
stop_server
exit $status
