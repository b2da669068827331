package fr.velsara.itineraires;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
