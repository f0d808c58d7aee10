package unnamed;

final public class TextEntry {
  public short amount;
  public String text;

  public TextEntry(String text, int amount, int type) {
    this.text = text;
    this.amount = (short)amount;
  }
}
