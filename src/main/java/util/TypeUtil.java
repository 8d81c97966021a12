/*
 * Gives the reflect library static type helpers, each handing straight on to the matching method
 * of Gson's internal type utilities.
 */
package util;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

/**
 * Type helpers of the reflect library, handing on to Gson's type utilities.
 */
public final class TypeUtil {

    /**
     * Returns an equal type whose implementation is serializable and compares by value, whatever
     * implementation of ParameterizedType, GenericArrayType or WildcardType it was built with.
     */
    public static Type normalize(Type type) {
        return $Gson$Types.canonicalize(type);
    }

    public static Class getRawType(Type type) {
        // For a parameterized type this is its raw class, e.g. List for List<String>.
        return $Gson$Types.getRawType(type);
    }

    public static boolean typesEqual(Type a, Type b) {
        // Compares the structure of the types, so two separately built List<String> types are
        // equal even if their implementing classes differ.
        return $Gson$Types.equals(a, b);
    }

    public static String typeToString(Type type) {
        return $Gson$Types.typeToString(type);
    }
}
