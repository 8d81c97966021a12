/*
 * Checks TypeToken, which is built from a Type or a Class. Tokens are equal, with equal hashes,
 * when their types match, whether the Type came from reflection or from a hand-made
 * ParameterizedType. getRawType maps a parameterized, generic-array or wildcard type to a class,
 * and fromType(null) throws NullPointerException. The two unused fields exist so that typeOf can
 * read their generic types.
 */
package reflect.typetoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 26: TypeToken. */
public class TypeTokenTest {
  @SuppressWarnings("unused")
  private Map<String, List<Integer>> field;
  @SuppressWarnings("unused")
  private List<? extends Number>[] wildcards;

  /**
   * Reads the generic type declared for one of this class's fields; an unknown name throws
   * NoSuchFieldException.
   */
  private Type typeOf(String name) throws NoSuchFieldException {
    return getClass().getDeclaredField(name).getGenericType();
  }

  @Test
  public void equalByTypeWhateverItWasBuiltFrom() throws Exception {
    Type reflected = typeOf("field");
    // This object shares only its type arguments with the reflected Map<String, List<Integer>>, so
    // equality has to compare contents rather than identity or class.
    ParameterizedType built = new ParameterizedType() {
      public Type[] getActualTypeArguments() {
        return ((ParameterizedType) reflected).getActualTypeArguments();
      }

      public Type getRawType() {
        return Map.class;
      }

      // Map is a top-level type, so a null owner matches the reflected type.
      public Type getOwnerType() {
        return null;
      }
    };
    assertEquals(TypeToken.fromType(reflected), TypeToken.fromType(built));
    assertEquals(TypeToken.fromType(reflected).hashCode(), TypeToken.fromType(built).hashCode());
    assertEquals(TypeToken.fromClass(String.class), TypeToken.fromType(String.class));
    assertNotEquals(TypeToken.fromClass(String.class), TypeToken.fromClass(Integer.class));
    assertEquals("java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>", TypeToken.fromType(built).toString());
  }

  @Test
  public void rawTypes() throws Exception {
    assertEquals(Map.class, TypeToken.fromType(typeOf("field")).getRawType());
    // The raw type of the generic array List<? extends Number>[] is List[], and the raw type of
    // its wildcard is the upper bound, Number.
    assertEquals(List[].class, TypeToken.fromType(typeOf("wildcards")).getRawType());
    Type wildcard = ((ParameterizedType) ((java.lang.reflect.GenericArrayType) typeOf("wildcards"))
        .getGenericComponentType()).getActualTypeArguments()[0];
    assertEquals(Number.class, TypeToken.fromType((WildcardType) wildcard).getRawType());
  }

  @Test
  public void nullIsRejected() {
    assertThrows(NullPointerException.class, () -> TypeToken.fromType(null));
  }
}
