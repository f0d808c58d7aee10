/*
 * A static 32-column by 19-row byte grid, sized from the two fields when the class loads.
 */
package unnamed;

public final class MapData {
    
    public static byte columns = 32;
    
    public static byte rows = 19;
    
    public static byte[][] grid = new byte[rows][columns];
}
