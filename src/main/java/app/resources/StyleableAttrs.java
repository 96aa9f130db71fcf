/*
 * Holds integer constants and fixed int arrays of numeric ids, grouped by the array names. The
 * groups overlap: sizeAttrs and layoutAttrs share their first value, and borderAttrs and
 * shadowAttrs share two. Nothing here computes anything; the class only supplies static values.
 */
package app.resources;

public abstract class StyleableAttrs
{
    /**
     * valueZero to valueTwo count up from 0, and altValueZero and altValueOne repeat 0 and 1 under
     * separate names.
     */
    public static final int valueZero = 0;
    public static final int valueOne = 1;
    public static final int valueTwo = 2;
    public static final int altValueZero = 0;
    public static final int altValueOne = 1;

    /**
     * Indexes into this array line up with its element order, so reordering entries changes what
     * any index refers to.
     */
    public static final int[] sizeAttrs =
    {
            16843173,
            16843551,
            16844359,
            2130903087,
            2130903634
    };


    public static final int[] paddingAttrs =
    {
            2130903537,
            2130903538,
            2130903539,
            2130903540,
            2130903541,
            2130903542,
            2130903543
    };


    public static final int[] colorAttrs =
    {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130903535,
            2130903544,
            2130903545,
            2130903546,
            2130904190
    };


    public static final int[] borderAttrs =
    {
            16842755,
            16842960,
            16842961
    };


    public static final int[] shadowAttrs =
    {
            16842755,
            16842961
    };


    public static final int[] textAttrs =
    {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };


    public static final int[] layoutAttrs =
    {
            16843173,
            16844052
    };
}
