#!/bin/bash
# Stand-in backend database: starts Debian's PostgreSQL 15 and (re)creates the database renvetia with
# the platform's auth schema, the app's schema and the station data. Run as root; a rerun starts clean.
# On a new machine it first installs what the database and the build need from Debian's packages.
set -euo pipefail
cd "$(dirname "$0")/../.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
[ -x /usr/lib/postgresql/15/bin/postgres ] || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
export PGOPTIONS="-c client_min_messages=warning"
psql() { runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 "$@"; }

[ -d /etc/postgresql/15/main ] || pg_createcluster 15 main
pg_ctlcluster 15 main status >/dev/null || pg_ctlcluster 15 main start

psql -d postgres <<'SQL'
select 'create role renvetia login password ''renvetia'''
where not exists (select from pg_roles where rolname = 'renvetia') \gexec
drop database if exists renvetia with (force);
create database renvetia owner renvetia;
SQL
psql -d renvetia -f stubs/supabase/auth.sql -f supabase/schema.sql -f stubs/supabase/stations.sql
# The server logs in as renvetia: it switches to anon/authenticated per request and keeps the sessions.
psql -d renvetia <<'SQL'
grant anon, authenticated to renvetia;
grant select, insert, update, delete on all tables in schema auth to renvetia;
SQL
