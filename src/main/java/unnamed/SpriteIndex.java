/*
 * A fixed public table of 33 sprite index values.
 */
package unnamed;

public final class SpriteIndex {

    public static final short[] spriteIndexes = {
        5, 0, 1, 2, 3,
        9, 7, 8, 11, 10,
        12, 28, 29, 33, 4,
        13, 15, 17, 18, 19,
        20, 16, 22, 24, 25,
        26, 27, 23, 35, 6,
        34, 14, 21
    };
}
