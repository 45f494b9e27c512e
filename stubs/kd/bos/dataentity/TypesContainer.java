// Stand-in for the platform's type registry: creates instances through the no-arg constructor.
package kd.bos.dataentity;

public class TypesContainer {

    public static <T> T createInstance(Class<T> type) throws ReflectiveOperationException {
        return type.getDeclaredConstructor().newInstance();
    }
}
