/*
 * Declares a typed element that also reports a name.
 */
package reflect.binding;

public interface Named extends Typed {
    String getName();
}
