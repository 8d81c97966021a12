/*
 * Normalizes a reflective type once at construction and caches its raw class and hash code, so
 * accessors and hashing do no further work.
 */
package reflect.typetoken;

import java.lang.reflect.Type;

import util.Checks;
import util.TypeUtil;

/**
 * Wraps a type together with its raw class; equality follows the wrapped type.
 */
public class TypeToken {

    /**
     * These factories are the public way to create tokens, since the constructor is
     * package-private.
     */
    public static TypeToken fromClass(Class clazz) {
        return new TypeToken(clazz);
    }

    public static TypeToken fromType(Type type) {
        return new TypeToken(type);
    }

    final Type type;
    final Class rawType;
    final int hash;

    TypeToken(Type type) {
        // Normalizing first means the raw type and hash below are both derived from the normalized
        // form.
        this.type = TypeUtil.normalize(Checks.checkNotNull(type));
        rawType = TypeUtil.getRawType(this.type);
        hash = this.type.hashCode();
    }

    public final Class getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof TypeToken && TypeUtil.typesEqual(type, ((TypeToken) obj).type);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return TypeUtil.typeToString(type);
    }

}
