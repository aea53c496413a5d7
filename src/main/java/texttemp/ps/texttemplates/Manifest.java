/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package texttemp.ps.texttemplates;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "texttemp.ps.texttemplates.pro.permission.C2D_MESSAGE";
  }
}
