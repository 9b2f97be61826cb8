// Replacement of the shared AR/AP module: creates the class that a service value names.
package kd.fi.arapcommon.factory;

public final class ArApServiceAPIFactory {

    private ArApServiceAPIFactory() {
    }

    public static Object getService(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + className, e);
        }
    }
}
