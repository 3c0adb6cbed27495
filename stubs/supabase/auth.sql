-- Stand-in for the Supabase platform's auth schema (what a real project already has before the
-- app's schema.sql): the roles anon/authenticated, auth.users, the sessions and auth.uid().

do $$
begin
    if not exists (select from pg_roles where rolname = 'anon') then create role anon nologin; end if;
    if not exists (select from pg_roles where rolname = 'authenticated') then create role authenticated nologin; end if;
end
$$;

create schema auth;

create table auth.users (
    id uuid primary key default gen_random_uuid(),
    is_anonymous boolean not null default false,
    provider text,
    email text unique,
    created_at timestamptz not null default now()
);

-- One row per signed-in session; the server looks callers up by their access token.
create table auth.sessions (
    access_token text primary key default replace(gen_random_uuid()::text || gen_random_uuid()::text, '-', ''),
    refresh_token text not null unique default replace(gen_random_uuid()::text || gen_random_uuid()::text, '-', ''),
    user_id uuid not null references auth.users on delete cascade,
    expires_at timestamptz not null
);

-- The caller's id, which the server sets per request.
create function auth.uid() returns uuid language sql stable as $$
    select nullif(current_setting('request.jwt.claim.sub', true), '')::uuid
$$;

grant usage on schema auth to anon, authenticated;
