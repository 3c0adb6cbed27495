package io.github.jan.tennert.supabase.composeauth.library;

public final class R {
    private R() {}
}
