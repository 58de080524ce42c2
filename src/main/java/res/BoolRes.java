/*
 * Holds boolean resource ids as non-final public static int fields of an abstract class, listed in
 * rising order of value.
 */
package res;

// Resource ids, named by their hex value.
public abstract class BoolRes
{
    public static int bool_7f05005a = 2131034202;
    public static int bool_7f05023d = 2131034685;
    public static int bool_7f050256 = 2131034710;
    public static int bool_7f050271 = 2131034737;
    public static int bool_7f050272 = 2131034738;
    public static int bool_7f050275 = 2131034741;
}
