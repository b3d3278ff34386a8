package de.lorrazo.budgetbuddy.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
