#!/usr/bin/env bash
# Starts the database stand-in for the Oracle server: a local PostgreSQL cluster with the role and
# database of src/main/resources/sourcecat.properties, and the schema loaded when its tables are
# missing. Run as root; it installs PostgreSQL when it is missing and does nothing that is done.
set -euo pipefail
cd "$(dirname "$0")/.."
DB_NAME=sourcecat DB_USER=sourcecat DB_PASSWORD=sourcecat

if ! command -v pg_lsclusters >/dev/null; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
  pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
read -r version cluster port status _ < <(pg_lsclusters -h | head -1)
[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start

as_postgres() { (cd / && runuser -u postgres -- psql -p "$port" -v ON_ERROR_STOP=1 -qtA "$@"); }
[ -n "$(as_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" ] ||
  as_postgres -c "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'"
[ -n "$(as_postgres -c "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" ] ||
  as_postgres -c "CREATE DATABASE $DB_NAME OWNER $DB_USER"

as_user() { PGPASSWORD=$DB_PASSWORD psql -h localhost -p "$port" -U "$DB_USER" -d "$DB_NAME" -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(as_user -c "SELECT to_regclass('measurements') IS NOT NULL")" = t ] ||
  as_user -f src/main/resources/schema.sql
echo "database stand-in ready: PostgreSQL $version/$cluster on port $port, database $DB_NAME"
