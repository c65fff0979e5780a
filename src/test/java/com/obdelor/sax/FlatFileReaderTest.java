package com.obdelor.sax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class FlatFileReaderTest {

    /** Collects the start tags and text the reader sends. */
    static class Events extends DefaultHandler {
        StringBuilder text = new StringBuilder();

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            text.append('<').append(qName).append('>');
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }
    }

    static Properties properties(String... keysAndValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    static SAXException parseError(FlatFileReader reader, String text, Properties properties)
        throws Exception {
        reader.setProperty(FlatFileReader.XLN_PROPERTIES_PROPERTY, properties);
        reader.setContentHandler(new Events());
        try {
            reader.parse(new InputSource(new StringReader(text)));
        } catch (SAXException e) {
            return e;
        }
        fail("no SAXException for " + text);
        return null;
    }

    @Test
    public void parseOfSystemIdSendsEvents() throws Exception {
        File file = File.createTempFile("flat", ".csv");
        file.deleteOnExit();
        Files.write(file.toPath(), "a;\u00e9\n".getBytes("ISO-8859-1"));
        CSVReader reader = new CSVReader();
        reader.setProperty(FlatFileReader.XLN_PROPERTIES_PROPERTY, properties(
            CSVReader.DELIMITER_PROPERTY, ";", FlatFileReader.INPUT_ENCODING, "ISO-8859-1"));
        Events events = new Events();
        reader.setContentHandler(events);
        reader.parse(file.toURI().toString());
        assertEquals("<document><row><value1>a<value2>\u00e9", events.text.toString());

        events.text.setLength(0);
        reader.parse(new InputSource(file.toURI().toString()));
        reader.parse(new InputSource(new ByteArrayInputStream("b;c;\u00e9".getBytes("ISO-8859-1"))));
        assertEquals("<document><row><value1>a<value2>\u00e9"
            + "<document><row><value1>b<value2>c<value3>\u00e9", events.text.toString());
    }

    @Test
    public void recordErrorsAreReported() throws Exception {
        SAXException e = parseError(new CSVReader(), "a,b\n1,2,3\n",
            properties(FlatFileReader.COLUMN_NAMES_IN_FILE_PROPERTY, "true"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Too many columns"));
        assertEquals(2, ((SAXParseException)e).getLineNumber());
        CSVReader reused = new CSVReader();
        parseError(reused, "a\nb,c\n", properties());
        e = parseError(reused, "a\nb,c\n", properties());
        assertEquals(2, ((SAXParseException)e).getLineNumber());

        e = parseError(new FixedWidthReader(), "abc12\nab\n",
            properties(FixedWidthReader.COLUMN_WIDTHS_PROPERTY, "3,2"));
        assertTrue(e instanceof SAXParseException);
        assertTrue(e.getMessage(), e.getMessage().startsWith("Unexpected end of line"));

        e = parseError(new FixedWidthReader(), "abc12\nabc1",
            properties(FixedWidthReader.COLUMN_WIDTHS_PROPERTY, "3,2"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Unexpected end of line"));
    }

    @Test
    public void badSettingsAreRefused() throws Exception {
        SAXException e = parseError(new FixedWidthReader(), "abc12\n",
            properties(FixedWidthReader.COLUMN_WIDTHS_PROPERTY, "3,2",
                FixedWidthReader.DATA_TYPES_PROPERTY, "string,date"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid datatype"));

        e = parseError(new CSVReader(), "a\n", properties(
            FlatFileReader.STRICT_XML_NAMES_PROPERTY, "true",
            FlatFileReader.ROW_ELEMENT_NAME_PROPERTY, "my row"));
        assertEquals("Invalid XML name: my row", e.getMessage());
    }
}
