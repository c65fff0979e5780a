package com.obdelor.stylus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ImportTest {

    static final String COUNT_ROWS =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><rows><xsl:value-of select='count(/*/row)'/></rows>"
        + "</xsl:template></xsl:stylesheet>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File write(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** Runs Import as the command line does and returns the output file's text. */
    String importText(String input, String... options) throws IOException {
        String[] args = Arrays.copyOf(options, options.length + 2);
        args[options.length] = input.equals("-") ? "-" : write("in.txt", input).getPath();
        args[options.length + 1] = new File(folder.getRoot(), "out.xml").getPath();
        Import.run("Import", args);
        String xml = new String(Files.readAllBytes(new File(args[options.length + 1]).toPath()),
            StandardCharsets.UTF_8);
        return xml.substring(xml.indexOf("?>") + 2).replaceAll(">\\s+<", "><").trim();
    }

    @Test
    public void csvValuesBecomeGeneratedChildElements() throws IOException {
        assertEquals("<document><row><value1>a</value1><value2>b</value2></row>"
            + "<row><value1>c</value1><value2>d</value2></row></document>",
            importText("a,b\nc,d\n"));
    }

    @Test
    public void namesFromFirstRecordMapToAttributes() throws IOException {
        assertEquals("<document><row name=\"apple\" qty=\"3\"/></document>",
            importText("name,qty\napple,3\n", "-i", "-m", "a"));
    }

    @Test
    public void givenNamesAndElementNamesHaveBadCharactersReplaced() throws IOException {
        assertEquals("<my_list><an_item><a_b>1</a_b><c>2</c></an_item></my_list>",
            importText("1,2\n", "-n", "a b,c", "-R", "my list", "-r", "an item"));
    }

    @Test
    public void quotedValuesHoldDelimiterAndDoubledQuote() throws IOException {
        String[][] forms = {{"-d", "0x3b", "-q", "'"}, {"-d", ";", "-q", "0x27"}};
        for (String[] options : forms) {
            assertEquals("<document><row><value1>x</value1><value2>b;c</value2>"
                + "<value3>say 'hi'</value3></row></document>",
                importText("x;'b;c';'say ''hi'''\n", options));
        }
    }

    @Test
    public void fixedWidthColumnsWithTypesAndTrimming() throws IOException {
        assertEquals("<document><row><value1>abc</value1><value2>12.0</value2>"
            + "<value3>xy</value3></row></document>",
            importText("abc0012 xy\n", "-c", "3,4,3", "-t", "string,number,string", "-w"));
    }

    @Test
    public void inputEncodingIsUsed() throws IOException {
        assertEquals("<document><row><value1>caf\u00e9</value1></row></document>",
            importText("caf\u00e9\n", "-e", "ISO-8859-1"));
    }

    @Test
    public void standardInputIsReadForDash() throws IOException {
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream("x;y\n1;2\n".getBytes(StandardCharsets.US_ASCII)));
        try {
            assertEquals("<document><row><x>1</x><y>2</y></row></document>",
                importText("-", "-d", ";", "-i"));
        } finally {
            System.setIn(stdin);
        }
    }

    @Test
    public void lastRecordWithoutLineEnd() throws IOException {
        assertEquals("<document><row><value1>a</value1><value2>b</value2>"
            + "<value3>c</value3></row></document>", importText("a,b,c"));
        assertEquals("<document><row><value1>abc</value1><value2>12</value2></row></document>",
            importText("abc12", "-c", "3,2"));
        assertEquals("<document/>", importText("x,y", "-i"));
    }

    @Test
    public void stylesheetResultIsWrittenAndImportedFileRemoved() throws IOException {
        File stylesheet = write("count.xsl", COUNT_ROWS);
        assertEquals("<rows>2</rows>", importText("a\nb\n", "-s", stylesheet.getPath()));
        for (String name : folder.getRoot().list()) {
            assertFalse(name, name.startsWith("xlnImport_"));
        }
    }

    @Test
    public void propertyFileSetsOptionsThatTheCommandLineOverrides() throws IOException {
        File properties = write("p.properties",
            "com.obdelor.sax.csv.delimiter=;\ncom.obdelor.sax.columnNamesInFile=true\n");
        assertEquals("<document><row><x>1</x><y>2</y></row></document>",
            importText("x;y\n1;2\n", "-f", properties.getPath()));
        assertEquals("<document><row><x_y>1,2</x_y></row></document>",
            importText("x;y\n1,2\n", "-f", properties.getPath(), "-d", "|"));
    }

    @Test
    public void runOnReaderReturnsDocument() throws IOException {
        Document document = new Import().run(new StringReader("a,b\nc,d\n"), null, null);
        assertEquals("document", document.getDocumentElement().getNodeName());
        assertEquals(2, document.getElementsByTagName("row").getLength());
        assertEquals("d", document.getElementsByTagName("value2").item(1).getTextContent());

        document = new Import().run(new StringReader("a\nb\n"), null, new StringReader(COUNT_ROWS));
        assertEquals("2", document.getDocumentElement().getTextContent());
    }

    @Test
    public void helpOptionsPrintUsage() {
        Import.paramParser = new Import.ParamParser("Import");
        assertTrue(Import.paramParser.checkArgs(new String[] {"-H"}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Import.longUsage(new PrintStream(out, true));
        assertTrue(out.toString().contains("Fixed Width Options"));
        out.reset();
        Import.shortUsage(new PrintStream(out, true));
        assertEquals("Import [options] filename documentname\n"
            + "Import -c list [options] filename documentname", out.toString().trim());
    }

    @Test
    public void badArgumentsAreRefused() {
        String[][] refused = {
            {"-m", "x", "in", "out"},
            {"-d", "ab", "in", "out"},
            {"-d", "0xZZ", "in", "out"},
            {"-q", "ab", "in", "out"},
            {"in"},
            {"in", "out", "more"},
            {"", "in", "out"},
            {"-c", "", "in", "out"}
        };
        for (String[] args : refused) {
            assertFalse(Arrays.toString(args), new Import.ParamParser("Import").checkArgs(args));
        }
    }
}
