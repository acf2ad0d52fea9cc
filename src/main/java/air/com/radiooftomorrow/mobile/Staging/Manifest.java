package air.com.radiooftomorrow.mobile.Staging;

/**
 * The permission string is this app's package name followed by ".permission.C2D_MESSAGE".
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive remote notifications from Google Play Services Prevents other Apps from
         * recieving Google Cloud Mességes
         */
        public static final String C2D_MESSAGE = "air.com.radiooftomorrow.mobile.Staging.permission.C2D_MESSAGE";
    }
}
