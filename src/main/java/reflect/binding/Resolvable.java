package reflect.binding;

/**
 * An element that a caller of the library resolves; it has no members of its own.
 */
public interface Resolvable {
}
