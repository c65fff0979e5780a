package com.obdelor.sax;

import java.io.IOException;
import java.io.Reader;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class CSVReader extends FlatFileReader implements XMLReader {
    public static final String DELIMITER_PROPERTY = "com.obdelor.sax.csv.delimiter";
    public static final String ESCAPE_STYLE_PROPERTY = "com.obdelor.sax.csv.escapeStyle";
    public static final String ALLOW_NEW_LINES_IN_QUOTED_VALUES_PROPERTY = "com.obdelor.sax.csv.allowNewLinesInQuotedValues";
    public static final String QUOTE_PROPERTY = "com.obdelor.sax.csv.quote";


    public CSVReader() {
        super();
        this.delimiterLength = 1;
    }

    /** Creates a tokenizer appropriate to the current reader and the kind of input it 
     * is supposed to parse. @see com.obdelor.sax.FlatFileReader.tokenizerFactory
     */
    public FlatFileTokenizer tokenizerFactory(Reader r, Properties props) throws IOException {
        return new CSVTokenizer(r,props);
    }



    //////////////////////  tokenizer inner class ///////////////////
    class CSVTokenizer extends FlatFileTokenizer {
	static final int QUOTE_QUOTE = 1;
 	static final int SLASH_QUOTE = 2;
     
	static final int BEGINNING_OF_VALUE = 0;
	static final int IN_VALUE = 1;
	static final int IN_QUOTED_VALUE = 2;
	static final int QUOTE_IN_QUOTED_VALUE = 4;
	static final int END_OF_RECORD = 5;
	static final int END_OF_FILE = 6;
	static final int BACKSLASH_IN_QUOTED_VALUE = 7;

	/**
	 * Fully configurable CSV tokenizer constructor
	 * @param r A reader of the character data to tokenize
	 * @param opts a Properties object with optional values for 
	 *        configuration of the tokenizer. Valid keys are:
	 *        allowNewLinesInQuotedValues {@link Boolean}, 
	 *        delimiter {@link Character}, 
	 *        escapeStyle {@link String} Values are "quote-quote" or "\\\"" for the " character,
	 *        quote {@link Character}
	 * @see com.obdelor.sax.CSVReader.CSVTokenizer
	 */
	CSVTokenizer(Reader r, Properties opts) throws IOException {
	    super(r, opts);
	    if (opts != null) {
		this.allowNewLinesInQuotedValues = Boolean.valueOf(opts.
								   getProperty(CSVReader.ALLOW_NEW_LINES_IN_QUOTED_VALUES_PROPERTY,
									       "false")).booleanValue();
		// Only the first character of the delimiter and quote properties is used. An empty string
		// there makes charAt(0) throw.
		this.delimiter = (opts.getProperty(CSVReader.DELIMITER_PROPERTY,",")).charAt(0);
		// Any escape style other than exactly "quote-quote" selects backslash escaping.
		this.escapeStyle = 
		    (opts.getProperty(CSVReader.ESCAPE_STYLE_PROPERTY,"quote-quote").equals("quote-quote")) ? QUOTE_QUOTE : 
		    SLASH_QUOTE;
		this.quote = (opts.getProperty(CSVReader.QUOTE_PROPERTY,"\"")).charAt(0);
	    }
	}
	boolean allowNewLinesInQuotedValues = false;
	int currentField = 0;
	int currentLine = 1;
	// what line are we on within this record?
	int lineInRecord = 1;
	int delimiter = ',';
	int quote = '"';
	int escapeStyle = QUOTE_QUOTE;
	StringBuffer result = new StringBuffer(200);
        /**
         * state carries over between calls. Each returned value leaves it at BEGINNING_OF_VALUE.
         */
        int state = BEGINNING_OF_VALUE;


	/**
	 * Raises exceptions like the sax validation flat file reader exceptions.
	 * These are subclasses of the more general SAXException so the calling application,when
	 * directly called us will see all the exception types it expects.
	 */
	public String nextValue() throws NoSuchElementException, IOException, SAXException {
	    // first short-circuit if they are trying to get one value past the last
	    if (atEOF) throw new NoSuchElementException();
	    result.setLength(0);

	    // here is the heart of the tokenizer.
	    int c = readNextChar();
	    boolean nextSame = false;
	    boolean done = false;
	    while (!done) {
		nextSame = false;  
		switch (state) {
		case BEGINNING_OF_VALUE:
		    // Get out of record or line if needed
		    // If a record was just completed, these will
		    // be reset to true.
		    if (atEOL) {
			currentLine++;
			lineInRecord++;
			atEOL = false;
		    }
		    if (atEOR) {
			lineInRecord = 1;
			currentField = 0;
			atEOR = false;
		    }
		    currentField++;
		    // An opening quote is consumed. Any other character is passed on unread to IN_VALUE
		    // through nextSame.
		    if (c == quote) state = IN_QUOTED_VALUE;
		    else {
			state = IN_VALUE;
			nextSame = true;
		    }
		    break;
                    
		case IN_VALUE:
		    if (c == delimiter) {
			state = BEGINNING_OF_VALUE;
			done = true;
		    }
		    else if (c == eol) {
			atEOL = true;
			// let's find out if we are just at the end of the line
			// or the end of the record.  
			// The BEGINNING_OF_VALUE state resets these as needed.
			if (lineInRecord == linesPerRecord) atEOR = true;
			state = BEGINNING_OF_VALUE;
			done = true;
		    }

		    else if (c == EOF) {
			// End of file ends a value only on the last line of a record; anywhere else the record
			// is incomplete.
			if (lineInRecord == linesPerRecord) {
			    atEOF = true;
			    done = true;
			}
			else {
			    throw new SAXParseException("Unexpected end of file before end of record", 
							locator);
			}
		    }
		    else {
			result.append((char)c);
			break;
		    }
		    break;
                    
		case IN_QUOTED_VALUE:
		    if (escapeStyle == SLASH_QUOTE && c == '\\')
			state = BACKSLASH_IN_QUOTED_VALUE;
		    else if (c == quote) state = QUOTE_IN_QUOTED_VALUE;
		    else if (c == EOF) {
			throw new SAXParseException("Unexpected end of file in quoted value", 
						    locator);
		    }
		    else {
			    // A line end inside quotes is appended as data and does not advance currentLine.
			    result.append((char)c);
		    }
		    break;

		// Reached after a quote inside a quoted value. The next character decides whether that
		// quote closes the value or is the first of a doubled quote.
		case QUOTE_IN_QUOTED_VALUE:
		    if (c == delimiter) {
			state = BEGINNING_OF_VALUE;
			done = true;
		    }
		    else if (c == quote) {
			// A doubled quote is a literal quote in both escape styles: "a""b" gives a"b.
			result.append((char)c);
			state = IN_QUOTED_VALUE;
		    }

		    else if (c == eol) {
			atEOL = true;
			// let's find out if we are just at the end of the line
			// or the end of the record.  
			// The BEGINNING_OF_VALUE state resets these as needed.
			if (lineInRecord == linesPerRecord) atEOR = true;
			state = BEGINNING_OF_VALUE;
			done = true;
		    }

		    else if (c == EOF) {
			if (lineInRecord == linesPerRecord) {
			    atEOF = true;
			    done = true;
			}
			else {
			    throw new SAXParseException("Unexpected end of file before end of record", 
							locator);
			}
		    }
		    else
			// any other character after a closing quote is treated as an error
			throw new SAXParseException(
						    "Unexpected character '" + (String.valueOf((char)c)) + "' "
						    + "after the quote character (" + (String.valueOf((char) quote)) 
						    + ") in a quoted string",
						    locator);
		    break;

		// With backslash escaping, "a\"b" gives a"b, while "a\xb" keeps both characters and gives
		// a\xb.
		case BACKSLASH_IN_QUOTED_VALUE:
		    // a backslash only escapes the quote character;
		    // before any other character it is kept
		    if (c != quote)
			result.append('\\');
		    result.append ((char)c);
		    state = IN_QUOTED_VALUE;
		    break;

		default:
		    throw new SAXException("Unknown state " + state + " at line " + currentLine + " at field " + currentField);
		}
		// A finished value has already consumed its delimiter or line end, so nothing more is
		// read. nextSame replays the current character in the new state.
		if (!done && !nextSame)
		    c = readNextChar();
	    }
       
	    // When nextC already equals EOF, the next call throws NoSuchElementException.
	    atEOF = atEOF || nextC == EOF;

	    return result.toString();
	}
    }
}
