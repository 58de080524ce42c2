/*
 * Holds string resource ids as non-final public static int fields of an abstract class, listed in
 * rising order from 2131755042 to 2131755187.
 */
package res;

// Resource ids, named by their hex value.
public abstract class StringRes
{
    public static int string_7f100022 = 2131755042;
    public static int string_7f10002c = 2131755052;
    public static int string_7f10002d = 2131755053;
    public static int string_7f10002e = 2131755054;
    public static int string_7f10002f = 2131755055;
    public static int string_7f100044 = 2131755076;
    public static int string_7f100045 = 2131755077;
    public static int string_7f100081 = 2131755137;
    public static int string_7f10008e = 2131755150;
    public static int string_7f10008f = 2131755151;
    public static int string_7f100094 = 2131755156;
    public static int string_7f100095 = 2131755157;
    public static int string_7f10009d = 2131755165;
    /**
     * Five consecutive ids, 2131755172 to 2131755176, start here and run through string_7f1000a8.
     */
    public static int string_7f1000a4 = 2131755172;
    public static int string_7f1000a5 = 2131755173;
    public static int string_7f1000a6 = 2131755174;
    public static int string_7f1000a7 = 2131755175;
    public static int string_7f1000a8 = 2131755176;
    public static int string_7f1000b3 = 2131755187;
}
