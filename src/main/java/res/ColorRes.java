/*
 * Holds color resource ids as public static int fields of an abstract class; the fields are not
 * final, so readers see their current values at run time and any code may reassign them.
 */
package res;

// Resource ids, named by their hex value.
public abstract class ColorRes
{
    /**
     * The first fifteen fields run from 2131100192 to 2131100322; the rest start lower and rise
     * again to 2131100191, so the list is not sorted as a whole.
     */
    public static int color_7f060220 = 2131100192;
    public static int color_7f060221 = 2131100193;
    public static int color_7f06022d = 2131100205;
    public static int color_7f06022e = 2131100206;
    public static int color_7f06022f = 2131100207;
    public static int color_7f060230 = 2131100208;
    public static int color_7f060231 = 2131100209;
    public static int color_7f060249 = 2131100233;
    public static int color_7f060266 = 2131100262;
    public static int color_7f060288 = 2131100296;
    public static int color_7f060293 = 2131100307;
    public static int color_7f06029f = 2131100319;
    public static int color_7f0602a0 = 2131100320;
    public static int color_7f0602a1 = 2131100321;
    public static int color_7f0602a2 = 2131100322;
    /**
     * Gaps between neighbours are irregular, such as 2131099759 then 2131099769, so an id cannot
     * be worked out from a field's position.
     */
    public static int color_7f06006f = 2131099759;
    public static int color_7f060079 = 2131099769;
    public static int color_7f060088 = 2131099784;
    public static int color_7f060089 = 2131099785;
    public static int color_7f06008f = 2131099791;
    public static int color_7f06011f = 2131099935;
    public static int color_7f0601ca = 2131100106;
    public static int color_7f0601cb = 2131100107;
    public static int color_7f0601cc = 2131100108;
    public static int color_7f0601d2 = 2131100114;
    /**
     * Ten consecutive ids from 2131100122 to 2131100131 follow, each one more than the last.
     */
    public static int color_7f0601da = 2131100122;
    public static int color_7f0601db = 2131100123;
    public static int color_7f0601dc = 2131100124;
    public static int color_7f0601dd = 2131100125;
    public static int color_7f0601de = 2131100126;
    public static int color_7f0601df = 2131100127;
    public static int color_7f0601e0 = 2131100128;
    public static int color_7f0601e1 = 2131100129;
    public static int color_7f0601e2 = 2131100130;
    public static int color_7f0601e3 = 2131100131;
    public static int color_7f0601e7 = 2131100135;
    public static int color_7f0601e8 = 2131100136;
    public static int color_7f060218 = 2131100184;
    public static int color_7f060219 = 2131100185;
    public static int color_7f06021b = 2131100187;
    public static int color_7f06021f = 2131100191;
}
