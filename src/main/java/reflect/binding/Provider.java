/*
 * Declares a resolvable source that supplies an object through a no-argument get.
 */
package reflect.binding;

import functions.Source;

public interface Provider extends Resolvable, Source {
    Object get();
}
