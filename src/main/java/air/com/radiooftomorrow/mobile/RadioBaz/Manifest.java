package air.com.radiooftomorrow.mobile.RadioBaz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Holds a permission name that embeds this package, so it differs from the other packages.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="air.com.radiooftomorrow.mobile.RadioBaz.permission.C2D_MESSAGE";
  }
}
