#!/usr/bin/env bash
# Starts the MariaDB server that the tests and the example use, on this machine, and loads the
# project's databases into it. Installs Debian's mariadb-server first when mariadbd is missing.
# Does nothing when the server already answers.
#   DB_PORT      port on 127.0.0.1 (default 3307)
#   DB_DATA_DIR  data directory, outside the checkout (default /tmp/app-devices-mariadb)
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${DB_PORT:-3307}"
DATA="${DB_DATA_DIR:-/tmp/app-devices-mariadb}"
client() { mariadb --protocol=TCP -h127.0.0.1 -P"$PORT" -uroot "$@"; }

if client -e 'SELECT 1' >/dev/null 2>&1; then
    echo "MariaDB already answers on 127.0.0.1:$PORT"
    exit 0
fi
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if [ ! -d "$DATA/mysql" ]; then
    mkdir -p "$DATA"
    mariadb-install-db --user=root --datadir="$DATA" --auth-root-authentication-method=normal >/dev/null
fi
nohup mariadbd --user=root --datadir="$DATA" --bind-address=127.0.0.1 --port="$PORT" \
    --socket="$DATA/mysqld.sock" --pid-file="$DATA/mysqld.pid" >"$DATA/server.log" 2>&1 &
for _ in $(seq 60); do
    client -e 'SELECT 1' >/dev/null 2>&1 && break
    sleep 1
done
client -e 'SELECT 1' >/dev/null || { cat "$DATA/server.log"; exit 1; }
client -e 'CREATE DATABASE IF NOT EXISTS network; CREATE DATABASE IF NOT EXISTS devicelocal'
client network < sql/network.sql
client network < sql/sample-data.sql
client devicelocal < sql/local.sql
echo "MariaDB started on 127.0.0.1:$PORT"
