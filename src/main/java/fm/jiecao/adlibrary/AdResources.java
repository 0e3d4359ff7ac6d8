/*
 * Holds a resource id constant for the library's app name string.
 */
package fm.jiecao.adlibrary;

public final class AdResources {
        public static final class Strings {
                public static final int app_name = 0x7f060025;
        }
}
