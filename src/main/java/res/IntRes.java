package res;

// Resource ids, named by their hex value.
public abstract class IntRes
{
    /**
     * Holds 0x7f09002b, which is 2131296299 in decimal.
     */
    public static int int_7f09002b = 2131296299;
}
