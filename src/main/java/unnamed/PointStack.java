/*
 * Holds up to 30 coordinate pairs in preallocated slots. push copies the values in, and pop
 * returns a fresh copy, so caller objects are never stored.
 */
package unnamed;

// Fixed-size stack of coordinate pairs.
public final class PointStack {
  public byte size = 0;
  public ValuePair[] items = new ValuePair[30];

  public PointStack() {
    for (int idx = 0; idx < items.length; idx++) items[idx] = new ValuePair();
  }

  public final boolean isEmpty() {
    return size == 0;
  }

  public final void push(ValuePair point) {
    items[size].first = point.first;
    items[size].second = point.second;
    size++;
  }

  public final ValuePair pop() {
    ValuePair res = new ValuePair();
    size--;
    res.first = items[size].first;
    res.second = items[size].second;
    return res;
  }
}
