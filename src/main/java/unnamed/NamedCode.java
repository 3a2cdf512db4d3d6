/*
 * Holds a text and an int code, constructed only within this package.
 */
package unnamed;

public final class NamedCode
{

  NamedCode(String name, int code) {
    this.text = name;
    this.code = code;
  }

  public String text;
  public int code;
}
