/*
 * Maps resource names to integer ids as public static int fields; the class is abstract, so it
 * cannot be instantiated directly and serves only to group them.
 */
package res;

// Resource ids, named by their hex value.
public abstract class AttrRes
{
    /**
     * The fields are not final, so they are not compile-time constants: readers fetch the current
     * value at run time, and any code may reassign them.
     */
    public static int attr_7f030302 = 2130903810;
    public static int attr_7f03037a = 2130903930;
    public static int attr_7f030406 = 2130904070;
    public static int attr_7f030409 = 2130904073;
    public static int attr_7f030432 = 2130904114;
    /**
     * The fields are not sorted as a whole: from here on the values rise again, but all stay below
     * the five above.
     */
    public static int attr_7f03006c = 2130903148;
    public static int attr_7f0300b5 = 2130903221;
    public static int attr_7f0300d8 = 2130903256;
    public static int attr_7f0300d9 = 2130903257;
    public static int attr_7f0300e7 = 2130903271;
    public static int attr_7f0300ee = 2130903278;
    public static int attr_7f0300f3 = 2130903283;
    public static int attr_7f0300f8 = 2130903288;
    public static int attr_7f030164 = 2130903396;
    public static int attr_7f030166 = 2130903398;
    public static int attr_7f030167 = 2130903399;
    public static int attr_7f030168 = 2130903400;
    public static int attr_7f030207 = 2130903559;
    public static int attr_7f030295 = 2130903701;
    public static int attr_7f030296 = 2130903702;
    public static int attr_7f0302a3 = 2130903715;
    public static int attr_7f0302ab = 2130903723;
    public static int attr_7f0302b7 = 2130903735;
    public static int attr_7f0302d9 = 2130903769;
    public static int attr_7f0302df = 2130903775;
    public static int attr_7f0302e1 = 2130903777;
    public static int attr_7f0302e2 = 2130903778;
    public static int attr_7f0302e3 = 2130903779;
    public static int attr_7f0302e8 = 2130903784;
    public static int attr_7f0302e9 = 2130903785;
    public static int attr_7f0302eb = 2130903787;
}
