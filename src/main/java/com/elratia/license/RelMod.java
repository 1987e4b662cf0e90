package com.elratia.license;

/**
 * A <tt>RelMod</tt> object models the release and modification number
 * of a particular product, optionally followed by a date.
 **/

public class RelMod implements java.lang.Comparable
{
    /**
     * The version value for the RelMod class. The value is 6604937777062640010L.
     */
    private static final long serialVersionUID = 6604937777062640010L;
    /**
     * The RelMod with a unknown value.
     */
    public static final RelMod UNKNOWN = new RelMod();
    /**
     * This is the release number.
     * This has a minimum value is 0.
     * This has a maximum value is 99.
     */
    private int release;
    /**
     * This is the modification number.
     * This has a minimum value is 0.
     * This has a maximum value is 99.
     */
    private int modification;

    /**
     * Set only by parse(String). 0 means no date, and the constructors leave it 0.
     */
    private int date;

    /**
     * Create an unknown <tt>RelMod</tt>.
     */
    public RelMod()
    {
    }

    /**
     * Create a <tt>RelMod</tt> from an explicit release/modification.
     *
     * @param release      Release number
     * @param modification Modification number
     */
    public RelMod(int release, int modification)
    {
        // Release and modification must be 0 to 99 so toString can print each as two digits.
        if (release < 0 || release > 99)
        {
            throw new IllegalArgumentException("Invalid release number: " + release);
        }
        if (modification < 0 || modification > 99)
        {
            throw new IllegalArgumentException("Invalid modification number: " + modification);
        }
        this.release = release;
        this.modification = modification;
    }

    /**
     * Get release number.
     * @return int release number.
     */
    public int getRelease()
    {
        return release;
    }

    /**
     * Get modification number.
     * @return int modification number.
     */
    public int getModification()
    {
        return modification;
    }

    /**
     * Get the date that follows the release and modification.
     * @return the date, or 0 if there is none.
     */
    public int getDate()
    {
        return date;
    }

    /**
     * Parse a String containing the release/modification values and store those
     * values within a RelMod.
     *
     * @param s String containing the release/modification values
     * @return RelMod representation of the String
     */
    public static RelMod parse(String s)
    {
        ValidationHelper.checkForNull("RelMod", s);
        // The minimum form is 'R', two release digits, 'M', two modification digits, e.g.
        // "R05M04".
        if (s.length() < 6)
        {
            throw new IllegalArgumentException("RelMod must be at least 6 chars.");
        }
        char r = s.charAt(0);
        char m = s.charAt(3);
        if (r != 'R' || m != 'M')
        {
            throw new IllegalArgumentException("Improperly formatted RelMod:" + s);
        }

        RelMod relmod = new RelMod();
        // A non-numeric field throws NumberFormatException. These values skip the constructor's
        // range check.
        relmod.release = Integer.parseInt(s.substring(1, 3));
        relmod.modification = Integer.parseInt(s.substring(4, 6));
        // A date is read only when at least 6 chars follow "RrrMmm". The 7-digit reading wins when
        // it parses. "1230101" gives 1230101, while "123010x" fails as 7 digits and falls back to
        // 123010.
        if (s.length() >= 12)
        {
            String dateString = s.substring(6);
            int shortDate = -1;
            int longDate = -1;
            try
            {
                String shortString = dateString;
                if (shortString.length() > 6)
                {
                    shortString = shortString.substring(0, 6);
                }
                shortDate = Integer.parseInt(shortString);
            } catch (NumberFormatException e)
            {
            }

            try
            {
                String longString = dateString;
                if (longString.length() > 7)
                {
                    longString = longString.substring(0, 7);
                }
                longDate = Integer.parseInt(longString);
            } catch (NumberFormatException e)
            {
            }

            if (longDate > -1)
            {
                relmod.date = longDate;
            } else if (shortDate > -1)
            {
                relmod.date = shortDate;
            }
        }
        return relmod;
    }

    /**
     * Parse a number containing both release/modification levels.
     * For example, 504 would parse into RelMod with release=5, modification=4.
     *
     * @param i int value containing the release/modification
     * @return RelMod representation of the int
     */
    public static RelMod parse(int i)
    {
        // Accepts 99 to 9999: 99 gives R00M99 and 9999 gives R99M99. Values such as 5 are
        // rejected.
        if (i > 9999 || i < 99)
        {
            throw new IllegalArgumentException("The number " + i + " is not valid.");
        }
        int r = i / 100;
        int m = i - (r * 100);

        return new RelMod(r, m);
    }

    /**
     * Get integer value of this Object (as RRMM).
     * @return int containing RRMM
     */
    public int toInt()
    {
        // Inverse of parse(int). The date is not included.
        return ((release * 100) + modification);
    }

    /**
     * Compare with another Object.  This function will return:
     * <UL>
     * <LI><B>true</B> if <code>obj</code> is a <code>RelMod</code> and has exactly the same values as this.
     * <LI><B>false</B> if <code>obj</code> is null, or if <code>obj</code> has a different release,
     * modification or date value.
     * </UL>
     *
     * @param obj Object to be compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Any non-null obj that is not a RelMod throws IllegalArgumentException from compareTo
        // instead of returning false.
        if (obj == null)
        {
            return false;
        }
        return (compareTo(obj) == 0);
    }

    /**
     * Compare with another Object.  This function will return:
     * <UL>
     * <LI><B>-1</B> if <code>obj</code> is before this version.
     * <LI><B>0</B> if <code>obj</code> represents the same release/modification/date.
     * <LI><B>1</B> if <code>obj</code> is after this version.
     * </UL>
     *
     * @param obj Object to be compared.
     * @throws IllegalArgumentException  if <code>obj</code> is <b>null</b> or not a <code>RelMod</code> object.
     * @return 0 if they are the same, -1 if obj is before this, 1 if obj is after this
     */
    @Override
    public int compareTo(Object obj)
    {
        ValidationHelper.checkForNull("Compare", obj);
        // The classes must match exactly, so a subclass instance never compares with a plain
        // RelMod.
        if (!getClass().equals(obj.getClass()))
        {
            throw new IllegalArgumentException("Object " + obj.getClass().getName() + " isn't a RelMod.");
        }

        RelMod them = (RelMod) obj;
        // Returns -1 when obj is earlier than this, so ordering by this method puts later versions
        // first. Release decides first, then modification, then date.
        if (them.release < release)
        {
            return -1;
        }
        if (them.release > release)
        {
            return 1;
        }
        if (them.modification < modification)
        {
            return -1;
        }
        if (them.modification > modification)
        {
            return 1;
        }
        if (them.date < date)
        {
            return -1;
        }
        if (them.date > date)
        {
            return 1;
        }
        return 0;
    }


    /**
     * String representation of this object.
     *
     * @return String representation of the RelMod
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append('R');
        if (release < 10)
        {
            sb.append('0');
        }
        sb.append(release);
        sb.append('M');
        if (modification < 10)
        {
            sb.append('0');
        }
        sb.append(modification);
        if (date > 0)
        {
            // Dates below 1000000 get one leading zero, so a 6-digit date prints as 7 digits and
            // parses back: 230101 prints "0230101".
            if (date < 1000000)
            {
                sb.append("0");
            }
            sb.append(date);
        }
        return sb.toString();
    }

    /**
     * Command line testing for the class.  For example, the value 5.4 is represented by the String
     * <ul>
     * <li>R05M04
     * </ul>
     * @param args the arguments are:
     * arg[0] = String containing the version definition.
     */
    public static void main(String[] args)
    {
        // Needs one argument; with none, args[0] throws.
        System.out.println(RelMod.parse(args[0]));
    }


}
