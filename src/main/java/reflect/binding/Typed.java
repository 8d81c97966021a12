package reflect.binding;

/**
 * An element that has a type; it has no members of its own.
 */
public interface Typed {
}
