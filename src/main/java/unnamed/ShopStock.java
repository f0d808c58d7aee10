package unnamed;

/** 一家兵器店的货物: 四栏, 每栏四件 | One shop's stock: 4 tabs of 4 item ids */
public final class ShopStock {

    public byte[] row0 = new byte[4];
    public byte[] row1 = new byte[4];
    public byte[] row2 = new byte[4];
    public byte[] row3 = new byte[4];
}
