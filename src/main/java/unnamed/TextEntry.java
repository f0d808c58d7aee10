package unnamed;

final public class TextEntry {
  public short price;
  public String text;

  public TextEntry(String text, int amount, int type) {
    this.text = text;
    this.price = (short)amount;
  }
}
