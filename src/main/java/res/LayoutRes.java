/*
 * Holds layout resource ids as non-final public static int fields of an abstract class; the values
 * rise from 2131427371 to 2131427417 with gaps, so neighbouring fields need not differ by one.
 */
package res;

// Resource ids, named by their hex value.
public abstract class LayoutRes
{
    /**
     * The first three ids are consecutive, 2131427371 to 2131427373, before a jump to 2131427386.
     */
    public static int layout_7f0b002b = 2131427371;
    public static int layout_7f0b002c = 2131427372;
    public static int layout_7f0b002d = 2131427373;
    public static int layout_7f0b003a = 2131427386;
    public static int layout_7f0b003b = 2131427387;
    public static int layout_7f0b003c = 2131427388;
    public static int layout_7f0b003e = 2131427390;
    public static int layout_7f0b003f = 2131427391;
    public static int layout_7f0b0040 = 2131427392;
    public static int layout_7f0b004a = 2131427402;
    public static int layout_7f0b004b = 2131427403;
    public static int layout_7f0b004d = 2131427405;
    public static int layout_7f0b004f = 2131427407;
    public static int layout_7f0b0052 = 2131427410;
    public static int layout_7f0b0053 = 2131427411;
    public static int layout_7f0b0058 = 2131427416;
    public static int layout_7f0b0059 = 2131427417;
}
