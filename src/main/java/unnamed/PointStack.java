package unnamed;

// Fixed-size stack of coordinate pairs.
public final class PointStack {
  public byte size = 0;
  public ValuePair[] p = new ValuePair[30];

  public PointStack() {
    for (int idx = 0; idx < p.length; idx++) p[idx] = new ValuePair();
  }

  public final boolean isEmpty() {
    return size == 0 ? true : false;
  }

  public final void push(ValuePair point) {
    p[size].first = point.first;
    p[size].second = point.second;
    size++;
  }

  public final ValuePair pop() {
    ValuePair res = new ValuePair();
    size--;
    res.first = p[size].first;
    res.second = p[size].second;
    return res;
  }
}
