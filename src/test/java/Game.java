/*
 * Lets tests call private methods of the running GameScreen, and read or write private fields of
 * it and of the records in its units and effects arrays, by reflection on WizFan_7610.screen.
 * Every reflective failure becomes an AssertionError, so a test fails with the member's name
 * instead of a checked exception.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reaches the private members of the running GameScreen (and its Unit and Effect records). */
public final class Game {
    public static Object call(String name, Object... args) {
        // Takes the first declared method with a matching name and argument count. Argument types
        // are not compared, so overloads with the same count are ambiguous. invoke unboxes Integer
        // arguments for int parameters.
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(WizFan_7610.screen, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwraps the game's own exception so the report shows it rather than the
                    // reflection wrapper.
                    throw new AssertionError(name + " threw " + e.getCause(), e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name + "/" + args.length);
    }

    public static Object get(String name) {
        return get(WizFan_7610.screen, name);
    }

    public static void set(String name, Object value) {
        set(WizFan_7610.screen, name, value);
    }

    public static int[] state() {
        return (int[]) get("state");
    }

    /** Field of units[i]. */
    public static Object unit(int i, String name) {
        return get(Array.get(get("units"), i), name);
    }

    public static void unit(int i, String name, Object value) {
        set(Array.get(get("units"), i), name, value);
    }

    /** Field of effects[i], the panel records. */
    public static Object panel(int i, String name) {
        return get(Array.get(get("effects"), i), name);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // getDeclaredField sees only the target's own class, not inherited fields.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
