#!/bin/bash
# Sets up the local PostgreSQL database the programs use: role sa (password DB_PASSWORD), database
# pretrade, and the schema in db/schema.sql. Run as root; safe to run again.
set -e
cd "$(dirname "$0")"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update
    apt-get install -y postgresql
fi

version=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$version main"; then
    pg_createcluster "$version" main
fi
pg_ctlcluster "$version" main status >/dev/null 2>&1 || pg_ctlcluster "$version" main start

as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
for _ in $(seq 30); do as_postgres -c 'SELECT 1' >/dev/null 2>&1 && break; sleep 1; done
if [ "$(as_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = 'sa'")" != 1 ]; then
    as_postgres -c "CREATE ROLE sa LOGIN PASSWORD 'DB_PASSWORD'"
fi
if [ "$(as_postgres -c "SELECT 1 FROM pg_database WHERE datname = 'pretrade'")" != 1 ]; then
    as_postgres -c "CREATE DATABASE pretrade OWNER sa"
fi
PGPASSWORD=DB_PASSWORD PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h localhost -U sa -d pretrade -f schema.sql
