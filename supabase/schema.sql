-- The app's Supabase schema: stations, community fuel reports, row security and the RPCs.
-- Runs after the platform's auth schema (auth.users, auth.uid(), roles anon and authenticated).

create table stations (
    id text primary key,
    name text not null default '',
    network text not null default '',
    address text not null default '',
    region text not null default '',
    city text not null default '',
    latitude double precision,
    longitude double precision,
    fuels jsonb not null default '[]', -- [{kind, availability, price}]
    opening_hours text
);

create table fuel_reports (
    id uuid primary key default gen_random_uuid(),
    station_id text not null references stations on delete cascade,
    fuel_kind text not null check (fuel_kind in ('ai92', 'ai95', 'ai98', 'ai100', 'diesel', 'gas')),
    status text not null check (status in ('available', 'limited', 'unavailable', 'unknown')),
    restriction text,
    queue text check (queue in ('none', 'min15', 'min30', 'hour')),
    limit_liters int,
    delivery_at timestamptz,
    created_at timestamptz not null default now(),
    user_id uuid not null default auth.uid() references auth.users on delete cascade
);

create index on fuel_reports (created_at);
create index on fuel_reports (user_id, created_at);

alter table stations enable row level security;
alter table fuel_reports enable row level security;

create policy "anyone reads stations" on stations for select to anon, authenticated using (true);
create policy "anyone reads reports" on fuel_reports for select to anon, authenticated using (true);
-- Rate limit: an author may add rows while they have fewer than 30 in the last 10 minutes (a quick
-- report of 3–6 fuels goes through several times in a row). Rows of one request are checked
-- against the count before it.
create policy "authors insert own reports" on fuel_reports for insert to authenticated
    with check (
        user_id = auth.uid()
        and (
            select count(*) from fuel_reports r
            where r.user_id = auth.uid() and r.created_at > now() - interval '10 minutes'
        ) < 30
    );

grant select on stations, fuel_reports to anon, authenticated;
grant insert on fuel_reports to authenticated;

create function get_my_reputation() returns json language sql stable as $$
    select json_build_object(
        'total_reports', count(*),
        'reports_this_week', count(*) filter (where r.created_at > now() - interval '7 days'),
        'distinct_stations', count(distinct r.station_id),
        'top_networks', coalesce((
            select json_agg(n order by n.reports desc, n.network)
            from (
                select s.network, count(*) as reports, count(distinct s.id) as stations
                from fuel_reports r2 join stations s on s.id = r2.station_id
                where r2.user_id = auth.uid() and s.network <> ''
                group by s.network
            ) n
        ), '[]')
    )
    from fuel_reports r
    where r.user_id = auth.uid()
$$;

-- Runs as the owner, since callers can't touch auth.users; the reports go by the cascade.
create function delete_account() returns void language sql security definer set search_path = '' as $$
    delete from auth.users where id = auth.uid()
$$;

revoke execute on function get_my_reputation(), delete_account() from public;
grant execute on function get_my_reputation(), delete_account() to authenticated;
