package tmsdk.bg.creator;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the security SDK's manager factory, outside code not available here: one instance
 * of each manager class, made on first request.
 */
public class ManagerCreatorB {
    private static final Map<Class<?>, Object> managers = new HashMap<Class<?>, Object>();

    public static synchronized <T> T getManager(Class<T> clazz) {
        Object manager = managers.get(clazz);
        if (manager == null) {
            try {
                manager = clazz.newInstance();
            } catch (Exception e) {
                return null;
            }
            managers.put(clazz, manager);
        }
        return clazz.cast(manager);
    }
}
