#!/usr/bin/env bash
# Builds the jar and runs every test against a throwaway PostgreSQL server on a loopback port,
# which it installs from Debian's packages when missing and stops at the end.
set -euo pipefail
cd "$(dirname "$0")"
PGPORT=${PGPORT:-55432}

pgbin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
if [ -z "$(pgbin)" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql </dev/null
fi
PGBIN=$(pgbin)
# initdb refuses root, so the server runs as the postgres user.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

dir=$(mktemp -d)
[ "$(id -u)" = 0 ] && chown postgres "$dir"
as_pg "$PGBIN/initdb" -D "$dir/data" -A trust -U postgres >/dev/null
as_pg "$PGBIN/pg_ctl" -D "$dir/data" -l "$dir/log" -w \
  -o "-p $PGPORT -k $dir -c listen_addresses=localhost" start >/dev/null
trap 'as_pg "$PGBIN/pg_ctl" -D "$dir/data" -m fast stop >/dev/null; rm -rf "$dir"' EXIT
as_pg "$PGBIN/createdb" -h localhost -p "$PGPORT" -U postgres jdbctest

# The section named by the current database name (system property DBNAME) comes before [default].
cat > "$dir/odbc.ini" <<INI
[jdbctest]
Servername = localhost
Database = jdbctest
UserName = postgres
Password =
Port = $PGPORT
[default]
Servername = localhost
Database = postgres
UserName = postgres
Password =
Port = $PGPORT
INI
export ODBCSYSINI=$dir
mvn -B package
