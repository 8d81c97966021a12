/*
 * A short example of the reflect library's TypeToken.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=example.TypeTokenExample -Dexec.classpathScope=test
 */
package example;

import java.util.List;
import java.util.Map;

import reflect.typetoken.TypeToken;

public class TypeTokenExample {
  /** A field whose generic type the example reads. */
  static Map<String, List<Integer>> scores;

  public static void main(String[] args) throws NoSuchFieldException {
    // getGenericType keeps the field's type arguments, so the token describes the whole
    // Map<String, List<Integer>> and not just Map.
    TypeToken token = TypeToken.fromType(TypeTokenExample.class.getDeclaredField("scores").getGenericType());
    System.out.println("type:     " + token);
    System.out.println("raw type: " + token.getRawType().getName());
    // Compares the token of the parameterized type with one made from the raw class Map.
    System.out.println("equal to fromClass(Map.class): " + token.equals(TypeToken.fromClass(Map.class)));
  }
}
