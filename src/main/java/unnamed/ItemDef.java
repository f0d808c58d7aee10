/*
 * Holds an item's text and its price, narrowed to short.
 */
package unnamed;

final public class ItemDef {
  public short price;
  public String text;

  public ItemDef(String text, int price, int type) {
    this.text = text;
    this.price = (short)price;
  }
}
