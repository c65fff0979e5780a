/*
 * Turns delimited flat text into SAX2 events: one root element, one row element per record, and
 * each value as either a child element or a CDATA attribute of the row. Subclasses supply the
 * format through tokenizerFactory, whose FlatFileTokenizer hands out values one at a time through
 * nextValue. The parse loops stop only on the outer atEOR and atEOF flags, so nextValue must keep
 * them current. Settings come from a Properties object that is reread on every parse.
 * setContentHandler must be called before parse. The shared locator counts records as lines and
 * characters as columns.
 */
package com.obdelor.sax;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.xerces.util.XMLChar;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/*
* Provides a SAX2 XMLReader that parses flat text files.
*/
public abstract class FlatFileReader implements XMLReader
{
	/**
	 * Refreshed from properties on every parse; when true the first record is consumed as header
	 * names instead of data.
	 */
	boolean		columnNamesInFile	        = false;
	String		rootElementName				= "document";
	String		rowElementName				= "row";

	/**
	 * Stored by reference from setProperty and passed unchanged to tokenizerFactory; parse
	 * substitutes an empty set when it is still null.
	 */
	Properties		properties						= null;

	/**
	 * Added to the locator column after every value that is not last in its record; while it stays
	 * 0, columns count value characters only.
	 */
	int			delimiterLength					= 0;
	/**
	 * Must be set before the root and row names are filtered, which is why parse reads it first.
	 */
	boolean		strictXMLNames					= false;

	ContentHandler	contentHandler				= null;
	DTDHandler		dtdHandler					= null;
	EntityResolver	entityResolver				= null;
	ErrorHandler		errorHandler				= null;

	/**
	 * One instance serves every parse and is handed to the content handler once, so handlers see
	 * its fields change as parsing proceeds.
	 */
	LocatorImpl		locator						= new LocatorImpl();
	
	/**
	 * Outer flags shared with the tokenizer: its constructor sets atEOF, and its atEOF() and
	 * atEOR() methods return these fields.
	 */
	boolean 			atEOF							= false;
	boolean			atEOL							= false;
	boolean			atEOR							= false;

	/**
	 * Holds the filtered column names, taken in turn from COLUMN_NAMES_PROPERTY, a header record,
	 * or generated as value1, value2 and so on.
	 */
	Vector 			columnNames						= null;

	/**
	 * True puts each value in a child element of the row; false makes each value an attribute of
	 * the row.
	 */
	boolean			mapValuesToElements				= true;

	/*
	* The reader-level properties
	*/
	public static final String XLN_PROPERTIES_PROPERTY	= "http://www.obdelor.com/sax/xlnProperties";
	/**
	 * Read-only: getProperty returns the locator, and setProperty refuses it with
	 * SAXNotSupportedException.
	 */
	public static final String LOCATOR_PROPERTY			= "http://www.obdelor.com/sax/locator";

	/*
	* FlatFileReader specific properties
	*/
	public static final String COLUMN_NAMES_IN_FILE_PROPERTY	= "com.obdelor.sax.columnNamesInFile";
	/**
	 * Split with StringTokenizer on commas, so empty entries vanish: "a b,c,,d" yields three
	 * names, filtered to "a_b", "c" and "d".
	 */
	public static final String COLUMN_NAMES_PROPERTY			= "com.obdelor.sax.columnNames";
	/**
	 * Defaults to true, so the tokenizer drops every carriage return it reads.
	 */
	public static final String DISCARD_RETURN_PROPERTY			= "com.obdelor.sax.discardReturn";
	public static final String EOL_PROPERTY						= "com.obdelor.sax.eol";
	public static final String FILE_TYPE_PROPERTY				= "com.obdelor.sax.fileType";
	/**
	 * Parsed with Integer.parseInt in the tokenizer constructor; a non-numeric value throws
	 * NumberFormatException there.
	 */
	public static final String LINES_PER_RECORD_PROPERTY		= "com.obdelor.sax.linesPerRecord";
	/**
	 * Used only when the source gives a byte stream; when it is unset the InputStreamReader uses
	 * the platform default charset.
	 */
	public static final String INPUT_ENCODING					= "com.obdelor.sax.inputEncoding";
	/**
	 * Any value other than exactly "child" switches to attribute mode.
	 */
	public static final String MAP_VALUES_TO_PROPERTY			= "com.obdelor.sax.mapValuesTo";
	public static final String ROOT_ELEMENT_NAME_PROPERTY		= "com.obdelor.sax.rootElementName";
	public static final String ROW_ELEMENT_NAME_PROPERTY		= "com.obdelor.sax.rowElementName";
	/**
	 * Only the exact string "true" enables it, whereas COLUMN_NAMES_IN_FILE_PROPERTY goes through
	 * Boolean.valueOf and ignores case.
	 */
	public static final String STRICT_XML_NAMES_PROPERTY		= "com.obdelor.sax.strictXMLNames";

	/*
	* The used properties are:
	*
	* COLUMN_NAMES_IN_FILE_PROPERTY -- true/(false)
	* COLUMN_NAMES_PROPERTY 		-- a comma-delimited list of the column names
	* EOL_PROPERTY		 			-- the end-of-line character
	* FILE_TYPE_PROPERTY 			-- the file type (default csv)
	* LINES_PER_RECORD_PROPERTY	-- the number of lines written for each record
	* ROOT_ELEMENT_NAME_PROPERTY	-- the name of the document element
	* ROW_ELEMENT_NAME_PROPERTY	-- the name of each row element
	*/

	final static AttributesImpl	EMPTY_ATTRIBUTES_LIST				= new AttributesImpl();

	public ContentHandler getContentHandler()
	{
		return contentHandler;
	}

	public DTDHandler getDTDHandler()
	{
		return dtdHandler;
	}

	public EntityResolver getEntityResolver()
	{
		return entityResolver;
	}

	public ErrorHandler getErrorHandler()
	{
		return errorHandler;
	}

	/**
	 * Features are not supported: every name reads as false and setFeature ignores its arguments.
	 */
	public boolean getFeature( String name )
	{
		return false;
	}

	/**
	 * Returns the live Properties object, so a caller's changes to it take effect at the next
	 * parse.
	 */
	public Object getProperty( String name ) throws SAXNotRecognizedException
	{
		if ( name.equals( XLN_PROPERTIES_PROPERTY ) )
		{
			return properties;
		}
		if ( name.equals( LOCATOR_PROPERTY ) )
		{
			return locator;
		}
		throw new SAXNotRecognizedException( "Property '" + name + "'" );
	}

	public void parse( InputSource source ) throws IOException, SAXException
	{
		// With no stream in the source, the system id is opened as a URL and parsing re-enters
		// here with a byte stream.
		if ( source.getCharacterStream() == null && source.getByteStream() == null )
		{
			parse( source.getSystemId() );
			return;
		}
		locator.systemId = source.getSystemId();
		locator.lineNumber = 0;
		
		FlatFileTokenizer	tokenizer = null;
	
		if ( properties == null )
		{
			properties = new Properties();
		}
		
		columnNamesInFile			= Boolean.valueOf( properties.getProperty( COLUMN_NAMES_IN_FILE_PROPERTY, "false" ) ).booleanValue();
		mapValuesToElements			= properties.getProperty( MAP_VALUES_TO_PROPERTY, "child" ).equals("child");
		// Set before the two filterXMLName calls below, so strict mode also applies to the root
		// and row names.
		strictXMLNames = properties.getProperty( STRICT_XML_NAMES_PROPERTY, "" ).equals("true");
		rootElementName = filterXMLName( properties.getProperty( ROOT_ELEMENT_NAME_PROPERTY, "document" ) );
		rowElementName = filterXMLName( properties.getProperty( ROW_ELEMENT_NAME_PROPERTY, "row" ) );
		
		
		String			fileType  			= properties.getProperty( FILE_TYPE_PROPERTY, "csv" );
		AttributesImpl	attributes			= null;
		String			columnNamesString	= properties.getProperty( COLUMN_NAMES_PROPERTY );
		// Cleared so that names from an earlier parse don't carry over.
		columnNames = null;

		if ( columnNamesString != null )
		{
			columnNames = new Vector();
			StringTokenizer st = new StringTokenizer( columnNamesString, "," );
			while ( st.hasMoreTokens() )
			{
				columnNames.add( filterXMLName( st.nextToken() ) );
			}
		}

		Reader reader = source.getCharacterStream();
		if ( reader == null )
		{
			String encoding = properties.getProperty( INPUT_ENCODING );
			reader = ( encoding == null ) ? new InputStreamReader( source.getByteStream() ) : new InputStreamReader( source.getByteStream(), encoding );
		}
		// The tokenizer constructor reads the first character and sets atEOF before any value is
		// requested.
		tokenizer = tokenizerFactory( reader, properties );
	
		// Header names replace any list from COLUMN_NAMES_PROPERTY; for example "id,first name"
		// becomes "id" and "first_name" when not strict.
		if ( columnNamesInFile )
		{
			locator.newline();
			
			columnNames = new Vector();
			
			String s = null; 
			do
			{
				s = tokenizer.nextValue();
				columnNames.add( filterXMLName( s ) );
				locator.columnNumber += s.length();
				if ( !tokenizer.atEOR() )
				{
					locator.columnNumber += delimiterLength;
				}
			}
			while ( !tokenizer.atEOR() && !tokenizer.atEOF() );
			
		}

		// contentHandler is used without a null check, so a handler must be set before parse.
		contentHandler.startDocument();
		contentHandler.startElement( "", "", rootElementName, EMPTY_ATTRIBUTES_LIST );

		int columnCount = 0;
		// Only attribute mode has an attribute list; it is reused and cleared for each record.
		if ( ! mapValuesToElements ) attributes = new AttributesImpl();
		
		// With no names known, the first record both defines the column count and is emitted as
		// the first row.
		if ( columnNames == null )
		{
			/*
			* If there are no column names, create them
			*/
			columnNames = new Vector();

			locator.newline();
			
			if ( mapValuesToElements )
			{
				contentHandler.startElement( "", "", rowElementName, EMPTY_ATTRIBUTES_LIST );
			}

			String s = null;
			do
			{
				// The name is added before the value is read so that index columnCount exists; a
				// three-value record yields value1, value2 and value3.
				columnNames.add( "value" + ( columnCount + 1 ) );

				s = tokenizer.nextValue();

				if ( mapValuesToElements )
				{
					doValueElement( "", "", (String)columnNames.elementAt( columnCount ), EMPTY_ATTRIBUTES_LIST, s );
				}
				else
				{
					attributes.addAttribute( "", "", (String)columnNames.elementAt( columnCount ), "CDATA", s );
					locator.columnNumber += s.length();
					if ( !tokenizer.atEOR() )
					{
						locator.columnNumber += delimiterLength;
					}
				}

				columnCount++;
			}
			while ( !tokenizer.atEOR() && !tokenizer.atEOF() );
			
			/*
			 * Similarly to the later record-writing code, add any trailing empty values
			 * in the first record.
			 */
			int i = columnCount;
			while ( i < columnNames.size() )
			{
				if ( mapValuesToElements )
				{
					doValueElement( "", "", (String)columnNames.elementAt( i ), EMPTY_ATTRIBUTES_LIST, "" );
				}
				else
				{
					attributes.addAttribute( "", "", (String)columnNames.elementAt( i ), "CDATA", "" );
				}
				i++;
			}

			if ( i != columnNames.size() )
			{
				throw new SAXParseException( "Inconsistent number of columns. Expected "
												+ columnNames.size() + ", found "
												+ i + ".", locator );
			}

			// In attribute mode the row's start tag waits until every value is collected, because
			// startElement needs the whole attribute list at once.
			if ( ! mapValuesToElements ) contentHandler.startElement( "", "", rowElementName, attributes );
			contentHandler.endElement( "", "", rowElementName );
		}

		// Fixed from here on: every later record may have at most this many values and is padded
		// up to it.
		int		numberOfColumns = columnNames.size();

		while ( !tokenizer.atEOF() )
		{
			int i = 0;
			
			// Clearing removes the previous record's attributes before this record adds its own.
			if ( attributes != null )
			{
				attributes.clear();
			}
			
			// Counts this record as a new line and resets the column to 1 before its values are
			// read.
			locator.newline();
			
			if ( mapValuesToElements )
			{
				contentHandler.startElement( "", "", rowElementName, EMPTY_ATTRIBUTES_LIST );
			}

			do
			{
				// Checked before reading, so with 3 columns the record "1,2,3,4" throws when the
				// fourth value is due, at the locator's position.
				if ( i >= numberOfColumns )
				{
					throw new SAXParseException( "Too many columns in record. Expected " + numberOfColumns + ".", locator );
				}
				
				String s = tokenizer.nextValue();
				if ( mapValuesToElements )
				{
					doValueElement( "", "", (String)columnNames.elementAt( i ), EMPTY_ATTRIBUTES_LIST, s );
				}
				else
				{
					attributes.addAttribute( "", "", (String)columnNames.elementAt( i ), "CDATA", s );
				}
				// With delimiterLength 1, the value "abc" followed by more values advances the
				// column by 4.
				locator.columnNumber += s.length();
				if ( !tokenizer.atEOR() )
				{
					locator.columnNumber += delimiterLength;
				}

				i++;
			}
			while ( !tokenizer.atEOR() && !tokenizer.atEOF() );
			
			/*
			* Add any trailing empty values, such as in
			* 1,2,3
			* a,b,c
			* 1,2
			* a,b
			* 1,2,3
			*/
			while ( i < numberOfColumns )
			{
				// With 3 columns and the record "1,2", i is 2 here, so value3 is emitted with an
				// empty value.
				if ( mapValuesToElements )
				{
					doValueElement( "", "", (String)columnNames.elementAt( i ), EMPTY_ATTRIBUTES_LIST, "" );
				}
				else
				{
					attributes.addAttribute( "", "", (String)columnNames.elementAt( i ), "CDATA", "" );
				}
				i++;
			}
			
			if ( i != numberOfColumns )
			{
				throw new SAXParseException( "Inconsistent number of columns. Expected "
												+ numberOfColumns + ", found "
												+ i + ".", locator );
			}

			if ( ! mapValuesToElements ) contentHandler.startElement( "", "", rowElementName, attributes );
			contentHandler.endElement( "", "", rowElementName );
		}
		// Reached once atEOF is set; the root element closes after the last record.
		contentHandler.endElement( "", "", rootElementName );
		contentHandler.endDocument();
	}

	/**
	 * Opens the system id as a URL, so it must be absolute, or URL throws MalformedURLException.
	 * The finally block closes the stream even when parsing throws.
	 */
	public void parse( String systemId ) throws IOException, SAXException
	{
		InputSource source = new InputSource( systemId );
		InputStream in = new URL( systemId ).openStream();
		try
		{
			source.setByteStream( in );
			parse( source );
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Hands over the locator at once, so a null handler throws NullPointerException.
	 */
	public void setContentHandler( ContentHandler handler )
	{
		contentHandler = handler;
		contentHandler.setDocumentLocator( locator );
	}

	public void setDTDHandler( DTDHandler handler )
	{
		dtdHandler = handler;
	}

	public void setEntityResolver( EntityResolver resolver )
	{
		entityResolver = resolver;
	}

	public void setErrorHandler( ErrorHandler handler )
	{
		errorHandler = handler;
	}

	public void setFeature( String name, boolean value )
	{
	}

	/**
	 * Only the Properties object may be set; a value of another type throws ClassCastException on
	 * the cast.
	 */
	public void setProperty( String name, Object value ) throws SAXNotRecognizedException, SAXNotSupportedException
	{
		if ( name.equals( XLN_PROPERTIES_PROPERTY ) )
		{
			properties = (Properties)value;
		}
		else if ( name.equals( LOCATOR_PROPERTY ) )
		{
			throw new SAXNotSupportedException( "Cannot set property '" + name + "'" );
		}
		else
		{
			throw new SAXNotRecognizedException( "Property '" + name + "'" );
		}
	}

	/*
	 * FlatFileTokenizer is an abstract class for reading delimited string
	 * data. It sits between the input Reader and the handlers, who
	 * care about characters, elements, etc.
	 */
	protected abstract class FlatFileTokenizer
	{
		/**
		 * Character codes compared against Reader.read results: line feed, end of stream, and
		 * carriage return.
		 */
		protected static final int	EOL			= 10;
		protected static final int	EOF			= -1;
		protected static final int 	CR			= 13;

		/**
		 * Replaced by the first character of EOL_PROPERTY; an empty string there makes charAt(0)
		 * throw StringIndexOutOfBoundsException.
		 */
		int				eol					= EOL;
		Reader			input				= null;
		int				linesPerRecord		= 1;
		/**
		 * One character of lookahead: nextC always holds the next character not yet handed out by
		 * readNextChar.
		 */
		int				nextC				= CR;
		Properties		properties			= null;
		boolean			discardReturn		= true;
		
		private FlatFileTokenizer()
		{
		}

		protected FlatFileTokenizer( Reader r, Properties p ) throws IOException
		{
			input = r;
 			properties = p;
			if ( properties == null )
			{
				properties = new Properties();
			}

			discardReturn = Boolean.valueOf( properties.getProperty( DISCARD_RETURN_PROPERTY, "true" ) ).booleanValue();

			eol = properties.getProperty( EOL_PROPERTY, "\n" ).charAt( 0 );
			linesPerRecord = Integer.parseInt( properties.getProperty( LINES_PER_RECORD_PROPERTY, "1" ) );

			// Fills the lookahead first, skipping carriage returns when discardReturn holds, so a
			// leading "\r\n" leaves '\n' in nextC.
			do
			{
			  nextC = r.read();
			}
			while( nextC == CR && discardReturn ); 

			// On empty input atEOF is set at once; if column names were supplied, parse's record
			// loop then never runs and only the root element is emitted.
			atEOF = nextC == EOF;
		}

		protected abstract String nextValue() throws NoSuchElementException, IOException, SAXException;

		protected boolean atEOR()
		{
			return atEOR;
		}

		protected boolean atEOF()
		{
			return atEOF;
		}

		/**
		 * Returns the current lookahead and refills it, skipping carriage returns: for "a\r\nb" it
		 * returns 'a' and leaves '\n' waiting.
		 */
		int readNextChar() throws IOException
		{
			int c = nextC;
			do
			{
				nextC = input.read();
			}
			while ( nextC == CR && discardReturn );
			return c;
		}
	}

	/**
	 * Called once per parse with the decoding reader and this reader's properties; the returned
	 * tokenizer decides how values are split.
	 */
	public abstract FlatFileTokenizer tokenizerFactory( Reader r, Properties p ) throws IOException, SAXException;


	/*
	* Writes out an ID:value pair in element-centric mode
	*/
	void doValueElement( String uri, String localName, String qName, Attributes attributes, String cdata) throws SAXException
	{
		// An empty value produces only a start and end tag with no characters call.
		contentHandler.startElement( uri, localName, qName, attributes );
		if ( cdata.length() != 0 )	// if value == "", just send the start and end tag
		{
			contentHandler.characters( cdata.toCharArray(), 0, cdata.length() );
		}
		contentHandler.endElement( uri, localName, qName );
	}
	
	/*
	* Fix-up XML names. If strictXML is true, throw a SAX exception
	* if there are any invalid characters. If false, map the invalid
	* characters to '_'
	*/
	String filterXMLName( String name ) throws SAXException
	{
		// Non-strict example: "1st col" becomes "_st_col", since '1' cannot start a name and the
		// space is no name character; in strict mode the same input throws SAXException.
		int length = name.length();
		StringBuffer buf = new StringBuffer( length );
		
		if ( length > 0 )
		{
			char c = name.charAt( 0 );
			boolean ok = XMLChar.isNameStart( c);
			
			if ( strictXMLNames && !ok)
			{
				throw new SAXException( "Invalid XML name: " + name );
			}
			
			buf.append( ok ? c : '_' );
			
			for ( int i = 1; i < length; i ++ )
			{
				c = name.charAt( i );
				ok = XMLChar.isName( c );
				
				if ( strictXMLNames && !ok)
				{
					throw new SAXException( "Invalid XML name: " + name );
				}
				
				buf.append( ok ? c : '_' );
			}
		}

		return buf.toString();
	}

	/*
	* This is the implementation of the SAX2 Locator interface.
	* Line numbers count the records read so far and column
	* numbers count characters within the current record.
	*/
	public class LocatorImpl implements Locator
	{
		/**
		 * Columns start at 1 for each record, and lines count records, including a header record.
		 */
		int		columnNumber	= 1;
		int		lineNumber		= 0;
		String	publicId		= null;
		String	systemId		= null;

		public int getColumnNumber()
		{
			return columnNumber;
		}

		public int getLineNumber()
		{
			return lineNumber;
		}

		public String getPublicId()
		{
			return publicId;
		}

		public String getSystemId()
		{
			return systemId;
		}

		/**
		 * Called at the start of every record, including the header.
		 */
		void newline()
		{
			lineNumber ++;
			columnNumber = 1;
		}
	}
}
