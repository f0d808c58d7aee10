package unnamed;

final public class TextEntry {
  public short price;
  public String text;

  public TextEntry(String text, int price, int type) {
    this.text = text;
    this.price = (short)price;
  }
}
