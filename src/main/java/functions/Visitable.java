package functions;

/**
 * An element that a visitor can visit; it has no members of its own.
 */
public interface Visitable {
}
