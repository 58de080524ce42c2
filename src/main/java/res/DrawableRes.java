/*
 * Holds drawable resource ids as public static int fields of an abstract class that only groups
 * them; being non-final, the fields are read at run time rather than copied into callers as
 * constants, and any code may overwrite them.
 */
package res;

// Resource ids, named by their hex value.
public abstract class DrawableRes
{
    /**
     * The first thirteen fields rise from 2131230999 to 2131231151; the remaining twenty-six start
     * lower, at 2131230821, and rise to 2131230997.
     */
    public static int drawable_7f080117 = 2131230999;
    public static int drawable_7f08011b = 2131231003;
    public static int drawable_7f080171 = 2131231089;
    public static int drawable_7f080179 = 2131231097;
    public static int drawable_7f08017a = 2131231098;
    public static int drawable_7f0801a7 = 2131231143;
    public static int drawable_7f0801a8 = 2131231144;
    /**
     * Six consecutive ids from 2131231146 to 2131231151 end the first run, one value past the
     * 2131231144 above.
     */
    public static int drawable_7f0801aa = 2131231146;
    public static int drawable_7f0801ab = 2131231147;
    public static int drawable_7f0801ac = 2131231148;
    public static int drawable_7f0801ad = 2131231149;
    public static int drawable_7f0801ae = 2131231150;
    public static int drawable_7f0801af = 2131231151;
    public static int drawable_7f080065 = 2131230821;
    public static int drawable_7f080070 = 2131230832;
    public static int drawable_7f080077 = 2131230839;
    public static int drawable_7f08008c = 2131230860;
    public static int drawable_7f08008d = 2131230861;
    public static int drawable_7f0800ba = 2131230906;
    public static int drawable_7f0800e9 = 2131230953;
    public static int drawable_7f0800ea = 2131230954;
    public static int drawable_7f0800eb = 2131230955;
    public static int drawable_7f0800ee = 2131230958;
    public static int drawable_7f0800f0 = 2131230960;
    public static int drawable_7f0800f1 = 2131230961;
    public static int drawable_7f0800f3 = 2131230963;
    public static int drawable_7f0800fa = 2131230970;
    public static int drawable_7f0800ff = 2131230975;
    public static int drawable_7f080101 = 2131230977;
    /**
     * Three consecutive ids, 2131230978 to 2131230980, run here; two values are then skipped
     * before 2131230983.
     */
    public static int drawable_7f080102 = 2131230978;
    public static int drawable_7f080103 = 2131230979;
    public static int drawable_7f080104 = 2131230980;
    public static int drawable_7f080107 = 2131230983;
    public static int drawable_7f080108 = 2131230984;
    public static int drawable_7f080109 = 2131230985;
    public static int drawable_7f08010a = 2131230986;
    public static int drawable_7f08010b = 2131230987;
    public static int drawable_7f08010e = 2131230990;
    public static int drawable_7f080115 = 2131230997;
}
