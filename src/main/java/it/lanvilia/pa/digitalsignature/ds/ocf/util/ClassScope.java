/*
 * Reports whether a native library name appears among the library paths the JVM has recorded as
 * loaded, read through reflection on JDK-internal fields. The static block resolves the fields
 * once. isLoaded then reads a snapshot of that collection through getLoadedLibraries, scans it,
 * and prints every entry to standard output.
 */
package it.lanvilia.pa.digitalsignature.ds.ocf.util;

import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.util.Collection;

public class ClassScope {

    private static Field LIBRARIES = null;
    private static Field systemNativeLibraries = null;
    private static Field nativeLibraries = null;

    static {
        try {
            try {
                LIBRARIES = ClassLoader.class.getDeclaredField("loadedLibraryNames");
            } catch (NoSuchFieldException e) {
                // JDK 9 and later keep the same static set of library paths in NativeLibraries
                LIBRARIES = Class.forName("jdk.internal.loader.NativeLibraries").getDeclaredField("loadedLibraryNames");
            }
            // If the module system refuses access, the catch below only prints it; a later read
            // then throws IllegalAccessException, which isLoaded prints and turns into false.
            LIBRARIES.setAccessible(true);

            systemNativeLibraries = ClassLoader.class.getDeclaredField("systemNativeLibraries");
            systemNativeLibraries.setAccessible(true);

            nativeLibraries = ClassLoader.class.getDeclaredField("nativeLibraries");
            nativeLibraries.setAccessible(true);

        } catch (SecurityException | InaccessibleObjectException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the loader's library names into an array, so callers loop over a snapshot.
     */
    private static String[] getLoadedLibraries(final ClassLoader loader)
            throws IllegalArgumentException, IllegalAccessException {
        // When LIBRARIES is a static field, Field.get ignores the loader argument and every loader
        // gets the same collection.
        final Collection<String> libraries = (Collection<String>) LIBRARIES.get(loader);
        return libraries.toArray(new String[] {});
    }

    public static boolean isLoaded(String libraryName, ClassLoader loader) {
        boolean retval = false;
        try {
            String[] libraries = getLoadedLibraries(loader);
            for (String libraryNameTest : libraries) {
                // An entry counts when libraryName occurs in it at an index above zero, so for
                // pkcs11 the entry /usr/lib/libpkcs11.so matches at index 12, while a match
                // starting at index 0 does not.
                if (libraryNameTest.indexOf(libraryName) > 0) {
                    System.out.println("->" + libraryNameTest);
                    // The loop goes on after a match so the whole list is still printed.
                    retval = true;
                } else {
                    System.out.println("  " + libraryNameTest);
                }
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return retval;

    }

    public static boolean isLoaded(String libraryName) {
        ClassLoader systemClassloader = ClassLoader.getSystemClassLoader();
        return isLoaded(libraryName, systemClassloader);      
    }

}
