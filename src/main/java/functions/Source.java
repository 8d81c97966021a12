package functions;

/**
 * An element that provides values; it has no members of its own.
 */
public interface Source {
}
