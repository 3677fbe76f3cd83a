/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package mk.abix.promotioninmotion;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="mk.abix.promotioninmotion.permission.C2D_MESSAGE";
    }
}
