/*
 * Converts a flat text file, either delimited (CSV) or fixed-width, into XML by running a SAX
 * reader that turns records into events and feeding those events to a serializer or a transformer.
 * On the command-line path, main calls the static run, which validates options through ParamParser
 * and folds them into a Properties object. It then calls the file-based run, which merges those
 * properties with the constructor defaults, gets a reader from getXMLReader, parses, and can apply
 * a stylesheet in a second pass over an intermediate file. The Reader-based run does the same in
 * memory and returns a DOM. The static paramParser is shared with the usage printers, so run has
 * to set it before they are called.
 */
package com.obdelor.stylus;

import com.obdelor.dxe.internal.CommandParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.util.XMLChar;
import org.apache.xml.serializer.ToXMLStream;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
* Create XML from flat textfiles.
*
* This class is the XIS implementation of xlnimport.
*/
public class Import {

    /**
     * The effective settings for the current call, rebuilt by setProperties at the start of each
     * run and handed whole to the SAX reader in getXMLReader.
     */
    Properties properties = new Properties();
    /**
     * Defaults that sit underneath the per-call properties; each run merges them first.
     */
    Properties initialProperties = new Properties();

    /**
     * Creates a new <code>Import</code> object with no initial
     * properties.
     *
     */
    public Import() {
    }

    /**
     * Creates a new <code>Import</code> object with initial
     * properties.
     *
     * @param properties Initial property settings default settings for
     * this <code>Import</code> object. Values passed to the
     * <code>run</code> method override the values in this
     * <code>Properties</code> object. A null value is not allowed.
     */
    public Import(Properties properties) {
        // Null is rejected here because setProperties calls putAll on initialProperties without a
        // null check.
        if (properties == null) {
            throw new IllegalArgumentException("The Import(properties) argument was null");
        }
        // The caller's object is stored by reference, so changes the caller makes to it later show
        // up in later runs.
        this.initialProperties = properties;
    }

    /**
     * This method takes the name of a disk file as input, imports it
     * and writes the resulting XML to a disk file.
     *
     * @param inputFileName The name of the disk file to import.  This package
     * understands that a string input of "-" means to read from the
     * standard input.
     * @param outputFileName The name to use for the generated XIS document.
     * @param properties A <code>Properties</code> object containing
     * property values controlling the behavior of this import
     * operation.
     * @param stylesheetName The name of a stylesheet. If it is not null,
     * the generated document is written to a timestamped file in the
     * directory of <code>outputFileName</code>.
     */
    public void run(String inputFileName, String outputFileName, 
        Properties properties, String stylesheetName)
        throws IOException
    {

        // The raw imported XML goes here: either the final output file or an intermediate file
        // that the stylesheet then reads.
        String importedFileName = null;
        if (inputFileName == null) {
            throw new IllegalArgumentException("input argument was null");
        }
        if (outputFileName == null) {
            throw new IllegalArgumentException("output argument was null");
        }

        // This has to happen before getXMLReader, because both the choice of reader and the
        // reader's settings come from this.properties.
        setProperties(properties);

        /* If a stylesheet is included, the imported document is written
                to a temporary file. Otherwise it is written directly to the
                output file. */
        if (stylesheetName != null) {
            // The prefix keeps the trailing slash, e.g. "out/a.xml" gives "out/"; with no "/"
            // lastIndexOf returns -1, so the prefix is empty and the intermediate file goes to the
            // current directory.
            String outputFileDirectoryName = outputFileName.substring(0,
                outputFileName.lastIndexOf("/") + 1);
            // The millisecond timestamp gives names such as xlnImport_<timestamp>.xml, placed
            // beside the output file.
            SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
            importedFileName =
                outputFileDirectoryName + "xlnImport_" + df.format(new Date()) + ".xml";
        } else {
            importedFileName = outputFileName;
        }

        XMLReader xr = null;

        Throwable handledException = null;
        // The serializer receives the reader's SAX events and writes them as indented UTF-8 XML.
        ToXMLStream contentHandler = new ToXMLStream();
        contentHandler.setEncoding("utf-8");
        contentHandler.setIndent(true);
        // The stream is opened outside the try, so a FileNotFoundException here goes to the caller
        // instead of the handlers below, and the target file is created before the input is
        // opened.
        contentHandler.setOutputStream(new FileOutputStream(importedFileName));

        try {
            // This may be null, in which case getReader falls back to the platform default
            // encoding.
            String inputEncoding = this.properties.getProperty(
                "com.obdelor.sax.inputEncoding");

            // getXMLReader picks the reader type from the merged properties and attaches the
            // serializer as its content handler.
            xr = getXMLReader(contentHandler);
            InputSource inputSource =
                new InputSource(getReader(inputFileName, inputEncoding));
            // The system id is what SAXParseException reports in the error line printed below, so
            // messages name the input file.
            inputSource.setSystemId(inputFileName);
            // This one call drives the whole import: the reader pushes events to contentHandler,
            // which writes importedFileName.
            xr.parse(inputSource);

            if (stylesheetName != null) {
                // In the second pass the transformer reads the intermediate file back from disk
                // and writes the result to outputFileName; if it throws, the delete below is
                // skipped and the intermediate file stays.
                TransformerFactory.newInstance().newTransformer(
                    new StreamSource(new File(stylesheetName))).transform(
                    new StreamSource(new File(importedFileName)),
                    new StreamResult(new File(outputFileName)));
                new File(importedFileName).delete();
            }

        } catch (SAXParseException e) {
            System.err.println(e.toString() + " (\"" + e.getSystemId() + "\", "
                + "line " + e.getLineNumber() + ", " + "column " + e.getColumnNumber()
                + ")");
            try {
                // An interrupt only ends the pause early; the exit still follows.
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
            }
            // System.exit ends the whole JVM, so code that embeds this method gets no control back
            // after an error.
            System.exit(-1);
        } catch (SAXException e) {
            // Only SAX errors that are not parse errors land here, because the more specific
            // SAXParseException clause comes first; failures to create the reader in getXMLReader
            // also arrive here.
            handledException = e;
        } catch (FileNotFoundException e) {
            // This clause must precede the IOException clause because FileNotFoundException is a
            // subclass; it catches a missing input file from getReader.
            handledException = e;
        } catch (IOException e) {
            // Among others, this catches an UnsupportedEncodingException raised by getReader for a
            // bad -e value.
            handledException = e;
        } catch (TransformerException e) {
            // Raised only on the stylesheet path, from compiling the stylesheet or transforming.
            handledException = e;
        }

        // Every handled failure other than a parse error shares this report, pause and exit path.
        if (handledException != null) {
            System.err.println(handledException.toString());
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            System.exit(-1);
        }
    }

    /* The initial properties, overridden by those passed to run. */
    void setProperties(Properties properties) {
        // Clearing first keeps keys from a previous call on the same object out of this one.
        this.properties.clear();
        // Defaults go in first and per-call values second, so per-call keys win; e.g. an initial
        // delimiter ";" with a per-call "|" ends up as "|".
        this.properties.putAll(this.initialProperties);
        if (properties != null) {
            // A null argument means the defaults alone apply.
            this.properties.putAll(properties);
        }
    }

    /**
     * This method takes a <code>java.io.Reader</code> containing the
     * text to be imported, and returns a DOM <code>Document</code>.
     * It is similar to the <code>run</code> method requiring two
     * input arguments and signalling a single output argument.
     *
     * @param input A <code>Reader</code> containing the text to import.
     * @param properties A <code>Properties</code> object containing
     * property values controlling the behavior of this import
     * operation.
     * @param stylesheet A <code>Reader</code> object referencing a
     * sylesheet to apply to the imported document. A <code>null</code>
     * value indicates that no stylesheet is to be applied.
     * @return The DOM document resulting from importing the input text.
     */
    public Document run(Reader input, Properties properties, Reader stylesheet)
        throws IOException {
        // The stylesheet may be null, but the input may not.
        if (input == null) {
            throw new IllegalArgumentException("input argument was null");
        }

        setProperties(properties);

        try {
            // The cast requires the configured TransformerFactory to implement
            // SAXTransformerFactory; otherwise it throws ClassCastException.
            SAXTransformerFactory tf =
                (SAXTransformerFactory)TransformerFactory.newInstance();
            // Without a stylesheet the identity handler copies events unchanged into the DOM; with
            // one, the stylesheet is applied as the events stream in, with no intermediate file.
            TransformerHandler handler = (stylesheet == null)
                ? tf.newTransformerHandler()
                : tf.newTransformerHandler(new StreamSource(stylesheet));
            // A DOMResult with no node gets a new Document from the transformer, and getNode
            // returns it after parsing.
            DOMResult result = new DOMResult();
            handler.setResult(result);
            // The reader uses the transformer handler as its content handler, so parsing fills the
            // result directly.
            getXMLReader(handler).parse(new InputSource(input));
            return (Document)result.getNode();
        } catch (SAXException e) {
            // Unlike the file-based run, failures here are wrapped and thrown to the caller rather
            // than ending the JVM.
            throw new IOException(e);
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    /**
     * This is the entry point for Java command line execution of
     * xlnimport.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException {
        // The program name given here appears in the usage lines.
        run("java com.obdelor.stylus.Import", args);
    }

    /**
     * The property is set only when the option is present, so a value loaded earlier from the -f
     * file survives unless the command line overrides it.
     */
    static void setPropertyFromOption(Properties properties, ParamParser paramParser,
        String option, String property) {
        if (paramParser.isOptionPresent(option)) {
            properties.setProperty(property, paramParser.getOption(option));
        }
    }

    /**
     * Parses the text as base-16 and stores the single resulting char, e.g. "09" gives 9, a tab,
     * and "2C" gives 44, a comma; the char cast keeps only the low 16 bits of the parsed int.
     */
    static void setPropertyFromHexValue(Properties properties, String property,
        String value) {
        properties.setProperty(property,
            String.valueOf((char)Integer.parseInt(value, 16)));
    }

    /**
     * Set by the static run and read by shortUsage and longUsage; it is null until run assigns it.
     */
    static ParamParser paramParser = null;

    /** Runs the Import operation.
     * @param progName The program name
     * @param args An array of strings containing the command line
     * arguments.
     */
    public static void run(String progName, String[] args)
        throws IOException
    {

        // A new parser replaces any left by an earlier call.
        paramParser = new ParamParser(progName);

        // checkArgs defines the options, parses and validates them, and prints its own messages on
        // failure.
        if (!paramParser.checkArgs(args)) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            System.exit(-1);
            return;
        }

        Import imp = new Import();
        Properties properties = new Properties();
        String inputFileName = null;
        String outputFileName = null;
        String stylesheetName = null;

        String mapArgument = null;
        String propertiesFileName = null;

        // The properties file is loaded before any other option is read, so command-line options
        // set afterwards overwrite keys it supplied.
        if (paramParser.isOptionPresent("f")) {
            propertiesFileName = paramParser.getOption("f");
            FileInputStream propertiesFile = new FileInputStream(propertiesFileName);
            properties.load(propertiesFile);
            propertiesFile.close();
        }

        // Later checks test only whether this key is non-null, so a properties file that sets it
        // to any value, even "false", also turns on strict name checks.
        if (paramParser.isOptionPresent("S")) {
            properties.setProperty("com.obdelor.sax.strictXMLNames",
                "true");
        }

        // Whether this key is present later decides, in getXMLReader, between the fixed-width and
        // the CSV reader.
        setPropertyFromOption(properties, paramParser, "c",
            "com.obdelor.sax.fixedwidth.columnWidths");

        // checkArgs has already accepted the value, so it is either one character, stored as is,
        // or "0x" plus hex digits, decoded to a char; e.g. "-d 0x09" stores a tab.
        if (paramParser.isOptionPresent("d")) {
            String delimiter = paramParser.getOption("d");
            if (delimiter.length() == 1) {
                properties.setProperty("com.obdelor.sax.csv.delimiter", delimiter);
            } else if (delimiter.startsWith("0x")) {
                setPropertyFromHexValue(properties, "com.obdelor.sax.csv.delimiter",
                    delimiter.substring(2));
            }
        }

        setPropertyFromOption(properties, paramParser, "e",
            "com.obdelor.sax.inputEncoding");

        // The help options exit with status 0 before any file work; -H is tested first, so it wins
        // when both are given.
        if (paramParser.isOptionPresent("H")) {
            longUsage(System.out);
            System.exit(0);
        }

        if (paramParser.isOptionPresent("h")) {
            shortUsage(System.out);
            System.exit(0);
        }

        if (paramParser.isOptionPresent("i")) {
            properties.setProperty("com.obdelor.sax.columnNamesInFile", "true");
        }

        // No presence check is needed because the null test covers a missing option; matching is
        // by prefix, so "c" or "ch" gives child and "a" gives attribute, and an empty value also
        // matches child since every string starts with "".
        mapArgument = paramParser.getOption("m");
        if (mapArgument != null) {
            if ("child".startsWith(mapArgument)) {
                properties.setProperty("com.obdelor.sax.mapValuesTo", "child");
            } else if ("attribute".startsWith(mapArgument)) {
                properties.setProperty("com.obdelor.sax.mapValuesTo",
                    "attribute");
            }
        }

        setPropertyFromOption(properties, paramParser, "n",
            "com.obdelor.sax.columnNames");

        // The value is read back from properties rather than from the option, so names that came
        // from the -f file are checked too.
        String columnNames = properties.getProperty("com.obdelor.sax.columnNames");
        if (columnNames != null) {
            // StringTokenizer skips empty tokens, so "a,,b" yields only a and b.
            StringTokenizer st = new StringTokenizer(columnNames, ",");
            while (st.hasMoreTokens()) {
                String columnName = st.nextToken();
                // Names are validated only in strict mode; otherwise they pass unchanged to the
                // reader.
                if (properties.getProperty("com.obdelor.sax.strictXMLNames") != null) {
                    if (!XMLChar.isValidName(columnName)) {
                        System.err.println("Column name \"" + columnName
                            + "\" in " + "\"-c\" option is not a valid "
                            + "XML name");
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        System.exit(-1);
                    }
                }
            }
        }

        if (paramParser.isOptionPresent("q")) {
            String quote = paramParser.getOption("q");
            if (quote.length() == 1) {
                properties.setProperty("com.obdelor.sax.csv.quote", quote);
            } else if (quote.startsWith("0x")) {
                setPropertyFromHexValue(properties, "com.obdelor.sax.csv.quote",
                    quote.substring(2));
            }
        }

        setPropertyFromOption(properties, paramParser, "R",
            "com.obdelor.sax.rootElementName");
        // This follows the same read-back and strict check as the column names, so a root name
        // from the properties file is validated as well.
        String rootElementName = properties.getProperty("com.obdelor.sax.rootElementName");
        if (rootElementName != null) {
            if (properties.getProperty("com.obdelor.sax.strictXMLNames") != null) {
                if (!XMLChar.isValidName(rootElementName)) {
                    System.err.println("Root element name \"" + rootElementName
                        + "\" in " + "\"-R\" option is not a valid "
                        + "XML name");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                    System.exit(-1);
                }
            }
        }

        setPropertyFromOption(properties, paramParser, "r",
            "com.obdelor.sax.rowElementName");
        // The row element name gets the same strict-mode check as the root element name.
        String rowElementName = properties.getProperty("com.obdelor.sax.rowElementName");
        if (rowElementName != null) {
            if (properties.getProperty("com.obdelor.sax.strictXMLNames") != null) {
                if (!XMLChar.isValidName(rowElementName)) {
                    System.err.println("Row element name \"" + rowElementName
                        + "\" in " + "\"-r\" option is not a valid "
                        + "XML name");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                    System.exit(-1);
                }
            }
        }

        // A stylesheet name sends the file-based run down its two-pass path through an
        // intermediate file.
        if (paramParser.isOptionPresent("s")) {
            stylesheetName = paramParser.getOption("s");
        }

        // Data types are copied verbatim; the reader interprets them per column alongside the
        // widths.
        setPropertyFromOption(properties, paramParser, "t",
            "com.obdelor.sax.fixedwidth.dataTypes");

        // Like -S and -i, this switch only sets the value "true".
        if (paramParser.isOptionPresent("w")) {
            properties.setProperty("com.obdelor.sax.fixedwidth.trimWhitespace",
                "true");
        }

        // At this point checkArgs has guaranteed exactly two positional arguments, since the help
        // options already exited, so this branch always assigns both names.
        Vector argumentList = paramParser.getArguments();
        if (argumentList.size() == 2) {
            inputFileName = (String)argumentList.elementAt(0);
            outputFileName = (String)argumentList.elementAt(1);
        }
        // The new Import has empty defaults, so the properties built here are the whole
        // configuration.
        imp.run(inputFileName, outputFileName, properties, stylesheetName);
    }

    /**
     * This relies on the static run having set paramParser.
     */
    static void shortUsage(PrintStream out) {
        out.println(paramParser.usageDescription());
    }

    static void longUsage(PrintStream out) {

        // A reader over a one-byte array is built only to ask InputStreamReader for the platform's
        // default charset name, which the help text then shows.
        byte[] byteArray = new byte[1];
        ByteArrayInputStream inputStream =
            new ByteArrayInputStream(byteArray);
        InputStreamReader reader = new InputStreamReader(inputStream);
        String defaultEncoding = reader.getEncoding();

        // The long help starts with the two short usage lines and then adds the detailed text.
        shortUsage(out);

        out.println(
            "\nImport a file system file of a known format into an XML document stored\n"
                + "in an XMLStore. There are a number of options, discussed below, that\n"
                + "affect how the mapping works.\n\n" + "\n"
                + "Arguments\n\n" + "filename\n"
                + "    Name of the disk file to be imported. This utility\n"
                + "    recognizes the \"-\" as the standard input stream\n"
                + "    (stdin).\n\n" + "documentname\n"
                + "    Name of the XML document to create in an XIS XMLStore.\n"
                + "\n\n" + "Common Options\n\n" + "-e encoding-string\n"
                + "    The character encoding of the input text file. Values supported on all\n"
                + "    platforms are: US-ASCII, ISO-8859-1, UTF-8, UTF-16BE, UTF-16LE and UTF-16.\n"
                + "    The default encoding on this platform is " + defaultEncoding
                + ".\n" + "\n" + "-h\n"
                + "    Display (relatively) short usage message.\n" + "\n"
                + "-H\n" + "    Display complete usage message.\n" + "\n"
                + "-i\n" 
                + "    The presence of this option indicates that column names will be\n"
                + "    found in the text file being imported. They will be in the first record read.\n"
                + "    This option is mutually exclusive with the -n option. If neither\n"
                + "    this option nor the -n option is specified, xlnimport generates\n"
                + "    names, one for each column in the form of value1, value2, value3,...\n"
                + "\n" + "-m {c[hild] | a[ttribute]}\n"
                + "    Indicates how column values are to be mapped into XML. If the\n"
                + "    argument is <code>child</code>, the column values are mapped as child elements of\n"
                + "    each <code>row</code> element. If you specify <code>attribute</code>, the column values are mapped\n"
                + "    to attributes of each <code>row</code> element. Only the first character of the\n"
                + "    argument needs to be specified. If this option is not specified, the\n"
                + "    default is <code>child</code>.\n" + "\n"
                + "-n list\n"
                + "    Comma separated list of column names. This is mutually exclusive\n"
                + "    with the -i option. If neither this option nor the -i option\n"
                + "    is specified, the import operation generate names, one for each\n"
                + "    column in the form of value1, value2, value3,...\n"
                + "\n" + "-R element-name\n"
                + "    Specifies the name of the root element in the resulting XML\n"
                + "    document. The default is \"document\".\n" + "\n"
                + "-r element-name\n"
                + "    Specifies the name of the row elements in the\n"
                + "    resulting XML document. The default is \"row\".\n"
                + "\n" + "-s stylesheetname\n"
                + "    Location of a stylesheet in an XMLStore. The import operation\n"
                + "    applies this stylesheet to the generated XML document.\n"
                + "    If present, the document resulting from the application of this\n"
                + "    stylesheet is written to the specified destination. If this\n"
                + "    option is not present, the generated XML document is written.\n"
                + "\n" + "-S\n"
                + "    Enforce strict XML naming rules. If there is an invalid character\n"
                + "    for an XML name such in a column name, the root element name or\n"
                + "    the row element name, an error is reported. By default these\n"
                + "    invalid characters are mapped to an underscore (_).\n"
                + "\n" + "\nCSV Options\n" + "\n"
                + "-d c\n"
                + "    Character to be used as a delimiter between fields in a CSV file.\n"
                + "    The default for this is comma (,). The argument may be expressed as\n"
                + "    either a single character or in the form of 0xHHHH where HHHH is 1\n"
                + "    hexidecimal digits.\n" + "\n" + "-q c\n"
                + "    Quote character to use in a CSV file when quoting a value. For\n"
                + "    example one might use the single quote (') or a slash (/) character.\n"
                + "    By default this is a double quote (\"). The argument may be \n"
                + "    expressed as either a single character or in the form of 0xHHHH\n"
                + "    where HHHH is 1 hexidecimal digits.\n" + "\n"
                + "\n" + "Fixed Width Options\n" + "\n" + "-c list\n"
                + "    The list value is a list of character positions defining the widths\n"
                + "    of columns within the fixed width file being imported. This option is required\n"
                + "    when you are importing fixed width files.\n" + "\n"
                + "-t list\n"
                + "    Data type list for fixed width files. The list is a comma separated\n"
                + "    list of data type specifications. There must be one entry in this\n"
                + "    list for each entry in the list given for the -c option. The values\n"
                + "    can be either <code>string</code> or <code>number</code>. If a value is a number, then it will\n"
                + "    be stripped of white space and leading zeros as part of the\n"
                + "    transformation. The default is that all columns are strings.\n"
                + "\n" + "-w\n" + "   If present, this option indicates that leading and trailing\n"
                + "   white space is to be stripped from column values as part of the\n"
                + "   transformation.");
    }

    /**
     * The null encoding means the platform default is used.
     */
    static BufferedReader getReader(String uri)
        throws FileNotFoundException, UnsupportedEncodingException {
        return getReader(uri, null);
    }

    /**
     * A literal "file:" prefix is stripped, so "file:/tmp/a.csv" becomes "/tmp/a.csv" and "file:-"
     * also means standard input; no URI decoding is done, so "%20" stays as typed.
     */
    static BufferedReader getReader(String uri, String inputEncoding)
        throws FileNotFoundException, UnsupportedEncodingException
    {
        String fileName = null;
        boolean isXLNURI = false;

        BufferedReader br = null;
        Reader r = null;

        if (uri.startsWith("file:")) {
            fileName = uri.substring(5);
        } else {
            fileName = uri;
        }

        if (!isXLNURI) {
            // A name of "-" selects standard input, wrapped with the requested encoding when one
            // is given.
            if (fileName.equals("-")) {
                if (inputEncoding == null) {
                    r = new InputStreamReader(System.in);
                } else {
                    r = new InputStreamReader(System.in, inputEncoding);
                }
            } else {
                if (inputEncoding == null) {
                    // FileReader decodes with the platform default encoding.
                    r = new FileReader(fileName);
                } else {
                    r =
                        new InputStreamReader(new FileInputStream(fileName),
                            inputEncoding);
                }
            }
            // Both sources are buffered the same way; this method does not close the reader.
            br = new BufferedReader(r);
        }
        return br;
    }

    XMLReader getXMLReader(ContentHandler contentHandler)
        throws SAXException {

        XMLReader xr = null;

        // Any value for the column widths, even empty, selects the fixed-width reader; only its
        // absence selects the CSV reader.
        if (properties.getProperty("com.obdelor.sax.fixedwidth.columnWidths")
            == null) {
            // The reader class is loaded by name through XMLReaderFactory, and a SAXException
            // results if it cannot be created.
            xr =
                XMLReaderFactory.createXMLReader("com.obdelor.sax.CSVReader");
        } else {
            xr =
                XMLReaderFactory.createXMLReader("com.obdelor.sax.FixedWidthReader");
        }
        if (properties != null) {
            // The whole merged Properties object is handed over through a custom property URI, and
            // the reader takes its settings from it.
            xr.setProperty("http://www.obdelor.com/sax/xlnProperties",
                properties);
        }
        // If the reader exposes a locator, the handler receives it before parsing begins; a null
        // result leaves the handler without one.
        Locator l  = (Locator)xr.getProperty("http://www.obdelor.com/sax/locator");
        if (l != null) {
            contentHandler.setDocumentLocator(l);
        }
        // The content handler is attached last, after the properties and the locator.
        xr.setContentHandler(contentHandler);

        return xr;
    }

    /**
     * A command-line parser for this tool: it supplies the option table, the usage text and checks
     * for option values and argument counts. Option letters are case-sensitive, so h and H, r and
     * R, and s and S are separate options.
     */
    static class ParamParser extends CommandParser {

        public ParamParser(String progName) {
            super(progName);
        }

        public String usageDescription() {
            // There are two usage forms: the general one and the fixed-width form that needs -c.
            return getProgramName()
                + " [options] filename documentname\n"
                + getProgramName() + " -c list [options] filename documentname";
        }

        public boolean checkArgs(String[] args) {

            // The options are defined on every call, before parseCommandLine reads args.
            defineOption("c", null, "Column widths list (Fixed Width only)");
            defineOption("d", ",", "Delimiter character, default \",\" (CSV only)");
            defineOption("e",null,"Input character encoding");
            defineOption("f", null, "Property file name");
            defineSwitch("h", "Short help message");
            defineSwitch("H", "Long help message");
            defineSwitch("i", "Column names in file");
            defineOption("m", null,
                "Map values: child or attribute, default \"child\"");
            defineOption("n", null, "Column name list");
            defineOption("q", "\"",
                "Quote character, default '\"' (CSV only)");
            defineOption("R", null, "Root element name");
            defineOption("r", null, "Row element name");
            defineOption("s", null, "Stylesheet document name");
            defineSwitch("S", "Strict XML names, bad characters cause an error");
            defineOption("t", null, "Data type list (Fixed Width only)");
            defineSwitch("w", "Trim whitespace (Fixed Width only)");

            // A parse failure returns false with no further message from this method.
            if (!parseCommandLine(args)) {
                return false;
            }

            // A one-character value is accepted as is; anything longer must be "0x" plus hex that
            // fits an int, e.g. "0x7C" passes, "tab" and "0xZZ" fail, and a bare "0x" fails
            // because parsing an empty string throws.
            if (isOptionPresent("d")) {
                String delimiter = getOption("d");
                if (delimiter.length() != 1) {
                    if (!delimiter.startsWith("0x")) {
                        System.err.println("Delimiter argument (" + delimiter
                            + ") must either be a single character or "
                            + "in the form \"0xHHHH\" where \"HHHH\" are "
                            + "hexidecimal digits");
                        usage();
                        return false;
                    } else {
                        try {
                            Integer.parseInt(delimiter.substring(2), 16);
                        } catch (NumberFormatException e) {
                            System.err.println("Delimiter ("
                                + delimiter
                                + ") argument is not a hexidecimal number");
                            usage();
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ie) {
                            }
                            return false;
                        }
                    }
                }
            }

            // The quote value follows the same rules as the delimiter.
            if (isOptionPresent("q")) {
                String quote = getOption("q");
                if (quote.length() != 1) {
                    if (!quote.startsWith("0x")) {
                        System.err.println("Quote argument must either be a "
                            + "single character or in the form "
                            + "\"0xHHHH\" where \"HHHH\" are "
                            + "hexidecimal digits");
                        usage();
                        return false;
                    } else {
                        try {
                            Integer.parseInt(quote.substring(2), 16);
                        } catch (NumberFormatException e) {
                            System.err.println("Quote argument is not a "
                                + "hexidecimal number");
                            usage();
                            return false;
                        }
                    }
                }
            }

            if (isOptionPresent("m")) {
                String mapArgument = getOption("m");
                // The value must be a prefix of child or attribute, e.g. "att" passes and "x"
                // fails.
                if (!("child".startsWith(mapArgument)
                    || "attribute".startsWith(mapArgument))) {
                    System.err.println("Unrecognized value for m option: "
                        + mapArgument);
                    usage();
                    return false;
                }
            }

            // When help is requested, the argument count is not checked, so "-h" works on its own.
            if (isOptionPresent("h") || isOptionPresent("H")) {
                ; // Don't do any argument checking here.
            } else {
                Vector arguments = getArguments();
                int argCount = arguments.size();
                // Exactly two positional arguments are required: the input name and the output
                // name.
                if (argCount < 2) {
                    System.err.println("Not enough arguments");
                    usage();
                    return false;
                }
                if (argCount > 2) {
                    System.err.print("Too many arguments: ");
                    // All arguments are printed comma-separated, with the last one ending the
                    // line, e.g. "Too many arguments: a, b, c".
                    for (int i = 0; i < argCount - 1; ++i) {
                        System.err.print(
                            arguments.elementAt(i) + ", ");
                    }
                    System.err.println(
                        arguments.elementAt(argCount - 1));
                    usage();
                    return false;
                }
            }
            return true;
        }
    }
}
