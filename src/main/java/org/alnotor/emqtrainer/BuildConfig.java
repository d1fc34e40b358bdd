package org.alnotor.emqtrainer;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
