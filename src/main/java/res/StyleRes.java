/*
 * Holds style resource ids as non-final public static int fields of an abstract class, in rising
 * order from 2131820938 to 2131821634.
 */
package res;

// Resource ids, named by their hex value.
public abstract class StyleRes
{
    public static int style_7f11018a = 2131820938;
    public static int style_7f110321 = 2131821345;
    /**
     * Only two pairs are consecutive: 2131821352 with 2131821353 and 2131821566 with 2131821567.
     */
    public static int style_7f110328 = 2131821352;
    public static int style_7f110329 = 2131821353;
    public static int style_7f1103af = 2131821487;
    public static int style_7f1103d6 = 2131821526;
    public static int style_7f1103de = 2131821534;
    public static int style_7f1103ec = 2131821548;
    public static int style_7f1103fe = 2131821566;
    public static int style_7f1103ff = 2131821567;
    public static int style_7f11043a = 2131821626;
    public static int style_7f110442 = 2131821634;
}
