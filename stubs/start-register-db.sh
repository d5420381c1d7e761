#!/usr/bin/env bash
# Starts the register database stand-in: a PostgreSQL server on loopback (Debian's postgresql,
# installed where it is missing) with the database sqlpos, owned by the user register with the
# password register, loaded from register-db.sql. Run it as root; running it again resets the
# tables to the sample rows.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

if ! command -v pg_lsclusters > /dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql > /dev/null
fi
if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -V | tail -n 1)" main > /dev/null
fi
read -r version cluster port status _ <<< "$(pg_lsclusters -h | head -n 1)"
[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start

as_postgres() { runuser -u postgres -- psql -p "$port" -v ON_ERROR_STOP=1 -qAt "$@"; }
if [ -z "$(as_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = 'register'")" ]; then
    as_postgres -c "CREATE ROLE register LOGIN PASSWORD 'register'"
fi
if [ -z "$(as_postgres -c "SELECT 1 FROM pg_database WHERE datname = 'sqlpos'")" ]; then
    as_postgres -c "CREATE DATABASE sqlpos OWNER register"
fi
PGPASSWORD=register PGOPTIONS="-c client_min_messages=warning" psql -h 127.0.0.1 -p "$port" -U register -d sqlpos -v ON_ERROR_STOP=1 -q \
    -f "$here/register-db.sql"

echo "Register database: address 127.0.0.1, port $port, name sqlpos, user register, password register"
