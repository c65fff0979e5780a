/*
 * Reads a program's command line against option and switch definitions that a subclass registers
 * first, then answers queries about what was given. parseCommandLine walks the arguments in order:
 * each "-name" token is matched to an OptionEntry by its first letter, and any other token is
 * collected as a positional argument. Each OptionEntry keeps its own presence flag and value, and
 * these are reset at the start of every parse. Any error prints a message and the usage text, then
 * makes the parse return false, so queries only make sense after a successful parse.
 */
package com.obdelor.dxe.internal;

import java.util.Vector;

public abstract class CommandParser
{
    public abstract boolean checkArgs ( String[] args);
    public abstract String usageDescription();

    /**
     * Positional tokens from the latest parse; clear replaces this with a fresh Vector on each
     * parse.
     */
    private Vector strArguments = new Vector ();
    private Vector strDefaultArguments = new Vector ();
    /**
     * Entries in definition order; lookups return the first entry whose name shares the queried
     * name's first letter, so at most one option per initial letter is reachable.
     */
    private Vector options = new Vector ();
    private String programName = "";


    public CommandParser()
    {
    }

    protected CommandParser(String name)
    {
       this.programName = name;
    }

    protected String getProgramName()
    {
       return programName;
    }


    // Arguments given without options are collected in strArguments.
    // The defaults set here are returned by getArguments() when there are none.
    public final void setOptionalArguments(  Vector args )
    {
        strDefaultArguments = args;
    }


    /**
     * A second definition with the same first letter replaces the earlier entry in its slot,
     * keeping its position in the usage list, and reports an error instead of failing.
     */
    private void defineOption( String name, String defVal, String help, boolean required)
    {
        OptionEntry optionEntry = new OptionEntry ( name, defVal, help, required);
        int index = getOptionIndex (name);
        if ( index == -1 )
        {
            options.addElement (optionEntry);
        }
        else
        {
            System.err.println ("Error: Option defined twice or same first letter: " + name);
            options.setElementAt (optionEntry, index);
        }
    }
    /**
     * With a default of "" the option takes no value and behaves like a flag; with a non-empty
     * default it needs a value whenever it is given.
     */
    public void defineOption( String name, String defVal, String help)
    {
        defineOption ( name, defVal, help, false);
    }

    /**
     * The null default makes needsValue true, so this option always needs a value and
     * requiredArgsPresent counts it.
     */
    public void defineRequiredOption( String name, String help)
    {
        defineOption ( name, null, help, true);
    }

    public void defineSwitch ( String name, String help)
    {
        OptionEntry optionEntry = new OptionEntry ( name, help);
        int index = getOptionIndex (name);
        if ( index == -1 )
        {
            options.addElement (optionEntry);
        }
        else
        {
            System.err.println ("Error: Option defined twice or same first letter: " + name);
            options.setElementAt (optionEntry, index);
        }
    }

    /**
     * Returns "" for an unknown name, null for a switch, and the default when the option was not
     * given in the last parse.
     */
    public String getOption( String name)
    {
        int index = getOptionIndex (name);
        return (index > -1) ? Option(index).getValue() : "";
    }

    public boolean isOptionPresent( String name)
    {
        int index = getOptionIndex (name);
        return (index != -1) && Option(index).isPresent();
    }

    public boolean requiredArgsPresent()
    {
        for ( int i=0; i<options.size(); i++ )
            if ( Option(i).isRequired() && (!Option(i).isPresent ()) )
                return false;
        return true;
    }

    /**
     * Falls back to the defaults from setOptionalArguments only when the last parse found no
     * positional tokens.
     */
    public Vector getArguments()
    {
        return ( strArguments.size () > 0 ) ? strArguments : strDefaultArguments;
    }

    public boolean argumentsPresent()
    {
        return strArguments.size() != 0;
    }

    public void usage()
    {
        System.out.println ();
        System.out.println ("Usage:");
        System.out.println (usageDescription());

        if ( options.size () > 0 )
        {
            System.out.println ();
            System.out.println ("Arguments:");
            for ( int i=0; i<options.size(); i++ )
                System.out.println ("\t" + Option(i).helpLine());
        }
        else
            return;
    }

    public final boolean parseCommandLine ( String[] args )
    {
        clear ();
        for ( int i=0; i<args.length; i++ )
        {
            // A lone "-" is too short to be an option and is kept as a positional argument.
            if ( args[i].length() > 1 && args[i].charAt(0) == '-' )
            {
                String name = args[i].substring (1);
                int index = getOptionIndex (name);

                if ( index > -1 )
                {
                    if ( !Option(index).needsValue () )
                    {
                        // Flag options accept the single letter or the exact full name, so for
                        // "verbose", "-v" and "-verbose" pass but "-ve" is rejected.
                        if ( !Option(index).checkNoValue (name) )
                        {
                            System.err.println ("Error: Option dosen't support a value: " + name);
                            usage();
                            return false;
                        }
                    }
                    else if ( !Option(index).setValueFromTail (name) )
                    {
                        // The value was not attached to the token, as in "-out" for option "out",
                        // so the next argument is consumed; "-ofile" would instead yield "file"
                        // directly.
                        if ( ++i == args.length || args[i].length() == 0 )
                        {
                            System.err.println ("Error: Option requires a value: " + name);
                            usage();
                            return false;
                        }
                        Option(index).setValue (args[i]);
                    }
                }
                else
                {
                    System.err.println ("Error: Unknown option "+ name);
                    usage();
                    return false;
                }
            }
            else
                strArguments.addElement (args[i]);
        }
        // Checked after all tokens so a required option may appear anywhere on the line.
        if ( !requiredArgsPresent() )
        {
            System.err.println ("Error: Not all required args present");
            usage();
            return false;
        }
        return true;
    }

    public void dump()
    {
        for ( int i=0; i<strArguments.size(); i++ )
        {
            System.out.println ("Argument " + i + ": " + strArguments.elementAt(i) );
        }

        for ( int i=0; i<strDefaultArguments.size(); i++ )
        {
            System.out.println ("Default Argument " + i + ": " + strDefaultArguments.elementAt(i) );
        }


        System.out.println ("Options :\t" + options.size ());
        for ( int i=0; i<options.size(); i++ )
            Option(i).dump();
    }

    private OptionEntry Option( int i)
    {
        return (OptionEntry) options.elementAt (i);
    }

    /**
     * Matching uses the first character only, so for an option "output" both "-o" and "-xyz...o"
     * fail or pass on their initial letter: "-ofile" and "-output" both find it.
     */
    private int getOptionIndex(String name)
    {
        for ( int i=0; i<options.size(); i++ )
        {
            if ( Option(i).beginningOf (name) )
                return i;
        }
        return -1;
    }

    /**
     * Presence flags and values must be cleared so that a second parse does not inherit the
     * previous one.
     */
    private void clear()
    {
        for( int i=0; i<options.size(); i++ )
            Option(i).reset();

        strArguments = new Vector ();
    }
}
