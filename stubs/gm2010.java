/*
 * Stand-in for gm2010, a class of an outside SDK that cannot be had here (such hooks come with a
 * billing or advertising SDK that may draw its own screen over the canvas). The canvas asks it
 * in hideNotify whether pausing is blocked; with no such SDK nothing ever blocks it.
 */
public class gm2010 {

    public static boolean isPauseBlocked() {
        return false;
    }
}
