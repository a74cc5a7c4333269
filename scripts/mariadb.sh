#!/usr/bin/env bash
# Starts the MariaDB that the tests and the example use: Debian's mariadb-server (installed when
# missing), on 127.0.0.1 with a data directory of its own, and the user they connect as.
# Settings: MYSQL_PORT (3307), MYSQL_USER (flink), MYSQL_PASSWORD (flink), MARIADB_DIR.
set -euo pipefail
port=${MYSQL_PORT:-3307}
user=${MYSQL_USER:-flink}
password=${MYSQL_PASSWORD:-flink}
dir=${MARIADB_DIR:-/tmp/flink-connectors-mariadb}
socket="$dir/mysqld.sock"

if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
export PATH="$PATH:/usr/sbin"

if mariadb-admin --socket="$socket" -uroot ping >/dev/null 2>&1; then
    echo "MariaDB already runs on port $port"
    exit 0
fi

mkdir -p "$dir"
if [ ! -d "$dir/data/mysql" ]; then
    mariadb-install-db --user=root --datadir="$dir/data" --auth-root-authentication-method=socket \
        --skip-test-db >"$dir/install.log" 2>&1
fi
# mysql-connector-j cuts fractional seconds below MySQL 5.6.4 (it reads MariaDB as 5.5.5).
nohup mariadbd --user=root --datadir="$dir/data" --socket="$socket" --pid-file="$dir/mysqld.pid" \
    --bind-address=127.0.0.1 --port="$port" --skip-name-resolve --version=5.7.19-MariaDB \
    --log-error="$dir/error.log" >/dev/null 2>&1 &

for _ in $(seq 1 60); do
    if mariadb-admin --socket="$socket" -uroot ping >/dev/null 2>&1; then
        break
    fi
    sleep 1
done
mariadb --socket="$socket" -uroot <<SQL
CREATE USER IF NOT EXISTS '$user'@'%' IDENTIFIED BY '$password';
GRANT ALL PRIVILEGES ON *.* TO '$user'@'%';
FLUSH PRIVILEGES;
SQL
echo "MariaDB runs on 127.0.0.1:$port (user $user)"
