package reflect.binding;

/**
 * An element that can be bound; it has no members of its own.
 */
public interface Bindable {
}
