/*
 * Holds one command-line option's definition together with its state from the current parse. A
 * switch has no value. Any other option takes a value from either the token tail or the next
 * argument, and it falls back to its default when no value was given. CommandParser resets each
 * entry before a parse, marks it present during the parse, and reads it back afterwards.
 */
package com.obdelor.dxe.internal;

//
//  Helper class for CommandParser 
//

class OptionEntry
{
    private String  strName = null;
    private String  strDefaultValue = null;
    private String  strHelp = null;
    /**
     * Stays null until reset runs, and getValue needs a non-null value here, so a parse must come
     * before any value query.
     */
    private String  strValue = null;
    private boolean bPresent = false;
    private boolean bRequired = false; 
    private boolean bIsSwitch = false; 
    
    
    OptionEntry ( String aName, String aValue, String aHelp, boolean required )
    {
        strName = aName;
        strDefaultValue = aValue;
        strHelp = aHelp;
        bPresent = false;
        bRequired = required; 
    }
    
    OptionEntry ( String aName, String aHelp )
    {
        this.strName = aName;
        this.strDefaultValue = null;
        this.strHelp = aHelp;
        this.bPresent = false;
        this.bRequired = false;  // as defined by this constructor
        this.bIsSwitch = true; 
    }
    
    public void reset()
    {
        strValue = "";
        bPresent = false;
    }

    /**
     * An empty value means the option was not given or carried nothing, so the default is returned
     * instead.
     */
    public String getValue()
    {
        if (bIsSwitch)
            return null; 
        if ( strValue.length() == 0 )
            return strDefaultValue;
        else
            return strValue; 
    }
    
    public void setValue ( String value )
    {
        strValue = value;
        bPresent = true;
    }
    
    /**
     * Strips the full name when the token starts with it, otherwise only the first letter: for
     * name "out", "outx.txt" gives "x.txt" and "ox.txt" gives "x.txt". A false result asks the
     * caller to take the next argument.
     */
    public boolean setValueFromTail( String arg )
    {
        bPresent = true;
        strValue = arg.substring ( arg.startsWith (strName) ? strName.length() : 1 );
        return strValue.length() > 0;
    }

    /**
     * Marks the entry present even when the spelling is rejected.
     */
    public boolean checkNoValue ( String arg )
    {
        bPresent = true;
        if ( arg.length() == 1 )    // partial name, starts with?
            return strName.startsWith(arg);
        else
            return arg.equals(strName);
    }

    /**
     * The first-letter test makes any name with the same initial match, and charAt(0) needs both
     * names to be non-empty.
     */
    public boolean beginningOf( String name)
    {
        return name.startsWith (strName) || (name.charAt(0) == strName.charAt(0));
    }

    public boolean isPresent()
    {
        return bPresent;
    }

    public boolean isRequired()
    {
        return this.bRequired;
    }

    /**
     * A null default (required option) or a non-empty default needs a value, while a default of ""
     * does not.
     */
    public boolean needsValue()
    {
        if (bIsSwitch)
            return false; 
        if (strDefaultValue == null)
            return true; 
        else 
            return (strDefaultValue.length() > 0); 
    }

    public String helpLine()
    {
        return strName+"\t"+strHelp+(isRequired()?" [required]":"");
    }

    public void dump()
    {
        System.out.println( "Name="+strName+"\t"+
                            "Present="+bPresent+"\t"+
                            "Required="+bRequired+"\t"+
                            "Default="+strDefaultValue+"\t" +
                            "Value=" + strValue+"\t" +
                            "Help="  + strHelp );
    }
}
