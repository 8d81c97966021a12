/*
 * Declares a resolvable, visitable binding that applies to an input and context and exposes a
 * handle.
 */
package reflect.binding;

import functions.Visitable;

public interface Binding extends Resolvable, Visitable {

    Object apply(Object input, Object context);

    Handle getHandle();

    interface Handle extends Bindable, Visitable {

    }

}
