package com.obdelor.sax;

import java.io.IOException;
import java.io.Reader;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class FixedWidthReader extends FlatFileReader {
    public static final String COLUMN_WIDTHS_PROPERTY = "com.obdelor.sax.fixedwidth.columnWidths";
    public static final String DATA_TYPES_PROPERTY = "com.obdelor.sax.fixedwidth.dataTypes";
    public static final String TRIM_WHITESPACE_PROPERTY = "com.obdelor.sax.fixedwidth.trimWhitespace";

      /**
     * Creates a tokenizer appropriate to the current reader and the kind of input it 
     * is supposed to parse. @see com.obdelor.sax.FlatFileReader.tokenizerFactory
     */
    public FlatFileTokenizer tokenizerFactory(Reader r, Properties opts) throws IOException, SAXException  {
        return new FixedWidthTokenizer(r, opts);
    }


    ///////////// Inner class FixedWidthTokenizer ////////////////////
    class FixedWidthTokenizer extends FlatFileTokenizer {

        /**
         * Fully configurable Fixed Width tokenizer constructor
         * @param r A reader of the character data to tokenize
         * @param opts a Properties object with optional values for 
         *        configuration of the tokenizer. Valid keys are:
         *        columnWidths {@link String }, // list of numbers
         *        dataTypes {@link String} // list of data types, same length as the columnWidths list
         *        trimWhitespace {@link String} // "true" to trim string values
         * @see com.obdelor.sax.FixedWidthReader.FixedWidthTokenizer
         */
        FixedWidthTokenizer(Reader r, Properties opts) throws IOException, SAXException {
            super(r, opts);

            if (opts != null) {
                String s = null;
		// get the column widths
		if ((s = opts.getProperty(COLUMN_WIDTHS_PROPERTY, null)) == null) 
		    throw new SAXParseException("Attempted to parse fixed width file without specifying column widths.", 
						locator);
		else {
		    this.columnWidths = new Vector();		    
		    Integer i;
		    // Widths are comma separated with no spaces. "10,5" works, but "10, 5" passes " 5" to
		    // new Integer, which fails.
		    StringTokenizer st = new StringTokenizer(s,",");
		    String temp = null;
		    while (st.hasMoreTokens()) {
			temp = st.nextToken();
			try {
			    i = new Integer(temp);
			}
			catch (NumberFormatException ne) {
			    throw new SAXParseException("Exception while trying to parse '"  + temp + "' as a column width",
							locator, ne);
			}
			this.columnWidths.add(i);
		    }
		}

		// get the data types
		if ((s = opts.getProperty(DATA_TYPES_PROPERTY, null)) != null) {
		    StringTokenizer st = new StringTokenizer(s, ",");
		    String temp = null;
		    while(st.hasMoreTokens()) {
			temp = st.nextToken();
			// Each type must be exactly "string" or "number", and there must be one type per
			// width.
			if (temp.equals("string") || temp.equals("number"))
			    this.dataTypes.add(temp);
                        else throw new SAXException("Invalid datatype (use 'string' or 'number'): '"
                                                    + temp + "'");
		    }
                    if (this.columnWidths.size() != this.dataTypes.size()) {
                        throw new SAXException("Column width list (size = " + this.columnWidths.size() +
                                               ") and data type list (size = " + this.dataTypes.size() +
                                               ") are different sizes.");
                    }

		}
		else {
		    // set all data types to string
		    int sz = this.columnWidths.size();
		    // Widths are parsed first, so every column defaults to string.
		    for (int i = 0; i < sz; i++) {
			this.dataTypes.add("string");
		    }
		}
		// Only the exact value "true" turns trimming on, and it applies to string columns only.
		if (opts.getProperty(TRIM_WHITESPACE_PROPERTY, "false").equals("true")) this.trimWhitespace = true;
	   }
       }
        boolean discardReturn = true;
        Vector columnWidths = null;
        int currentField = 0;
        int currentLine = 1;
        int currentRecordIndex = 0;
        Vector dataTypes = new Vector();
        int fieldsPerRecord = 0;
        // what line are we on within this record?
        int lineInRecord = 1;
        StringBuffer result = new StringBuffer(200);
        boolean trimWhitespace = false;

         /**
         * Raises exceptions like the sax validation flat file reader exceptions.
         * These are subclasses of the more general SAXException so the calling application,when
         * directly called us will see all the exception types it expects.
         */
        public String nextValue() throws NoSuchElementException, IOException, SAXException {
            // first short-circuit if they are trying to get one value past the last
            if (atEOF) throw new NoSuchElementException();


            // advance the line and record counters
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
            // currentField resets only at the end of a record, so the widths list covers every
            // field of a record across all its lines, counted from 1.
            currentField++;

            // here is the heart of the tokenizer.

            result.setLength(0);

            int width = ((Integer)this.columnWidths.elementAt (currentField-1)).intValue();
            // Exactly width characters are read, and a line end or end of file inside a field is
            // an error. Each line must therefore be exactly as long as its widths add up to:
            // widths 3,2 split "abcde" into "abc" and "de".
            for (int i = 0; i < width; i++) {
                int c = readNextChar();
                if (c == eol || c == EOF) {
                    throw new SAXParseException("Unexpected end of line reached before the end of the record at line " + currentLine + " in field " + currentField, locator );
                }
                result.append((char)c);
            }

                // see if we need to convert number
            boolean isNumber = ((String)this.dataTypes.elementAt(currentField -1)).equals("number");
            if (isNumber) {
                double number = 0.0;
                try {
                    // parseDouble ignores surrounding whitespace but rejects an all-blank field.
                    // The value is written back in double form, so " 42" becomes "42.0".
                    number = Double.parseDouble(result.toString());
                }
                catch (NumberFormatException ne) {
                    throw new SAXParseException("Error parsing number", locator, ne);
                }
                result.setLength(0);
                result.append(number);
            }
            else {
               // should we trim whitespace?
               if (this.trimWhitespace) {
                    String s = result.toString().trim();
                    result.setLength(0);
                    result.append(s);
               }
            }

            // A line end right after the field is consumed here, so the next field starts on the
            // next line. The line and record counters move only at the start of the next call.
            atEOL = nextC == eol;
            if (atEOL) {
                readNextChar();  // gobbles the eol
                // The line end closes the record only on the record's last line.
                atEOR = lineInRecord == linesPerRecord;
            }


            // When nextC already equals EOF, the next call throws NoSuchElementException.
            atEOF = atEOF || nextC == EOF;

            return result.toString();
        }
 
    }
}
