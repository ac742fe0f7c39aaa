/*
 * Runs the whole program through Main against a local HTTP server that serves one page. The tests
 * then check the result codes written into workbooks or JSON-backed spreadsheets, and what was
 * printed and recorded. Each test writes test.properties, builds its inputs in ./tests or as JSON
 * files, and reads column G back afterwards; the tests share these working folders.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.*;

/** The runs as Main starts them, in target/run, with headless Chromium against a page served here. */
class RunnerTest {
    /**
     * The img has no alt attribute, which the accessibility audit reports as H37; the div carries
     * the attribute and CSS values the steps check.
     */
    static final String PAGE = "<html><head><title>Home page</title></head><body><img src='logo.png'>"
            + "<div id='box' class='card big' style='color: rgb(255, 0, 0)'>Hello</div></body></html>";
    static HttpServer site;
    static String startUrl;

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 lets the system choose a free port, which is read back for startUrl.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // The length equals the byte count because the page is plain ASCII.
            exchange.sendResponseHeaders(200, PAGE.length());
            try(OutputStream out = exchange.getResponseBody()) { out.write(PAGE.getBytes()); }
        });
        site.start();
        startUrl = "http://127.0.0.1:" + site.getAddress().getPort();
    }

    @AfterAll
    static void stop() { site.stop(0); }

    @BeforeEach
    void emptyTestsFolder() throws IOException {
        // Clears workbooks left by earlier tests; listFiles is null on the first run, when the
        // folder is missing.
        File[] old = new File("tests").listFiles();
        if(old != null) for(File file : old) file.delete();
        Files.createDirectories(Path.of("tests"));
    }

    /** Runs Main with these settings after the defaults and gives what it printed. */
    static String run(String... settings) throws Exception {
        // The extra settings come after the defaults, and Properties keeps the last value of a
        // key, so "browsers=headless:smoke:480x800" replaces "browsers=headless".
        Files.write(Path.of("test.properties"), List.of("startUrl=" + startUrl, "browsers=headless", "saveResults=true", String.join("\n", settings)));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Captures everything Main prints; the console is restored in finally even when Main
        // throws, then the output is echoed so it still shows.
        System.setOut(new PrintStream(printed, true));
        try { Main.main(new String[] {"test.properties"}); }
        finally { System.setOut(console); }
        console.print(printed);
        return printed.toString();
    }

    /** A workbook in ./tests: B1 of sheet 0 is home, then a step sheet for each array of "A|B|C|D|E|F" rows; "=" starts a formula. */
    static void workbook(String name, String home, String[]... sheets) throws IOException {
        try(XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream("tests/" + name)) {
            List<String[]> all = new ArrayList<>();
            all.add(new String[] {"Home URL|" + home});
            for(String[] rows : sheets) all.add(rows);
            for(String[] rows : all) {
                XSSFSheet sheet = wb.createSheet();
                sheet.createRow(0).createCell(0).setCellValue("header");
                for(int r = 0; r < rows.length; r++) {
                    // Sheet 0's single row fills row 0, overwriting the "header" cell with "Home
                    // URL" and putting the home in B1; step sheets put row r at r + 1, below the
                    // header.
                    XSSFRow row = all.indexOf(rows) == 0 ? sheet.getRow(0) : sheet.createRow(r + 1);
                    // The -1 limit keeps empty cells, so "1|...|x||f" still reaches column F.
                    String[] cells = rows[r].split("\\|", -1);
                    for(int c = 0; c < cells.length; c++)
                        if(cells[c].startsWith("=")) row.createCell(c).setCellFormula(cells[c].substring(1));
                        else row.createCell(c).setCellValue(cells[c]);
                }
            }
            wb.write(out);
        }
    }

    /** Column G of each step row of that sheet. */
    static List<String> codes(String name, int sheet) throws IOException {
        try(XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream("tests/" + name))) {
            List<String> codes = new ArrayList<>();
            // Rows from 1 skip the header; column index 6 is G, and a cell never written reads "".
            for(int r = 1; r <= wb.getSheetAt(sheet).getLastRowNum(); r++) codes.add(XSSFCellHelper.getCellText(wb.getSheetAt(sheet), r, 6));
            return codes;
        }
    }

    @Test
    void excelJobWritesResultCodesAndRecordsTheRun() throws Exception {
        // Sheet 1 holds seven steps: five checks that pass, one "nope" that fails (2) and an
        // unknown keyword that errors (3).
        workbook("login.v2.xlsx", "/index.html",
                new String[] {"1|Compare Attribute|#box|id=box", "2|Compare Attribute (class)|#box|card big", "3|Attribute (class) Contains|#box|big",
                        "4|Compare CSS Value|//div[@id='box']|color=rgba(255, 0, 0, 1)", "5|CSS Value (color) Contains|#box|255, 0",
                        "6|Compare Attribute (id)|#box|nope", "7|Fly Away|#box|x"},
                new String[] {"1|Attribute Contains|#box|class=card"}, new String[] {"1|Compare Attribute (id)|#box|box"});
        // a formula home URL, relative through "domain/", and a formula test value
        workbook("shop.xlsx", "=\"domain/\"&\"index.html\"", new String[] {"1|Compare Attribute (id)|#box|=\"bo\"&\"x\""});
        String printed = run("ada=yes");
        assertEquals(List.of("1", "1", "1", "1", "1", "2", "3"), codes("login.v2.xlsx", 1));
        assertEquals(List.of("1"), codes("login.v2.xlsx", 2));
        // Sheet 3 lies beyond the trial's two step sheets, so its row stays unwritten.
        assertEquals(List.of(""), codes("login.v2.xlsx", 3), "the trial runs two step sheets");
        assertEquals(List.of("1"), codes("shop.xlsx", 1));
        // Guards against the name being cut at its first dot; the record names the file
        // "login.v2", with only ".xlsx" dropped.
        assertFalse(new File("tests/login.xlsx").exists());
        assertTrue(printed.contains("H37 - Img element missing an alt attribute"), "audit issue reported");
        // The name matches what buildAdaTarget makes of the page title "Home page".
        assertTrue(new File("application - Acme Test Suite/accessibility/report/json/Home_page.json").exists());
        // The newest record has the largest name, since run ids are timestamps.
        String record = Files.readString(Files.list(ResultReporter.RESULTS.toPath()).max(Path::compareTo).get());
        // Eight steps are counted, seven on sheet 1 and one on sheet 2; the two failures are steps
        // 6 and 7.
        assertTrue(record.contains("login.v2: 8 steps, 2 failed") && record.contains("expected nope, found box") && record.contains("shop on Headless Chrome: "), record);
    }

    @Test
    void modeTypeLettersAndPlatformPickTheSteps() throws Exception {
        workbook("steps.xlsx", "/index.html", new String[] {"1|Compare Attribute (id)|#box|box||s", "2|Compare Attribute (class)|#box|card big|mobile|s",
                "3|Attribute (class) Contains|#box|big|web|s", "4|Compare CSS Value (color)|#box|x||f", "5|CSS Value (color) Contains|#box|x||sn",
                "6|Compare Attribute|#box|id=box|tablet, mobile|fs"});
        run("browsers=headless:smoke:480x800");
        // In smoke mode at 480 wide, step 3 (web only), step 4 (f only) and step 5 (has n) stay
        // unwritten, while the steps with s and no platform or a matching one run.
        assertEquals(List.of("1", "1", "", "", "", "1"), codes("steps.xlsx", 1));
    }

    @Test
    void trialCapHoldsAcrossParallelPartitions() throws Exception {
        for(String name : List.of("a.xlsx", "b.xlsx", "c.xlsx")) workbook(name, "/index.html", new String[] {"1|Compare Attribute (id)|#box|box"});
        // Three files are present but the trial allows two, and the cap must hold across
        // partitions running at once.
        String printed = run("parallel=true");
        long written = 0;
        for(String name : List.of("a.xlsx", "b.xlsx", "c.xlsx")) written += codes(name, 1).get(0).equals("1") ? 1 : 0;
        assertEquals(2, written);
        assertTrue(printed.contains("Trial version does not support more than 2 test files"));
    }

    @Test
    void workbookStaysValidWhenItsRunThrows() throws Exception {
        workbook("w.xlsx", "/index.html", new String[] {"1|Compare Attribute (id)|#box|box"}, new String[] {"1|x|#box|x"}, new String[] {"1|x|#box|x"});
        Files.write(Path.of("test.properties"), List.of("startUrl=" + startUrl, "saveResults=true"));
        // Any warning now throws out of the run, yet the workbook must still open and keep sheet
        // 1's code.
        ResultReporter throwing = new ResultReporter() {
            @Override public void reportWarning(String message) { throw new IllegalStateException(message); }
        };
        new ExcelTestRunner(throwing, RunSettings.load(new File("test.properties"))).run();
        assertEquals(List.of("1"), codes("w.xlsx", 1));
    }

    @Test
    void sheetsJobWritesResultCodesThroughTheStandIn() throws Exception {
        int port;
        // Finds a free port by binding it and releasing it, for the Python server.
        try(ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Path data = Files.createDirectories(Path.of("sheets-data"));
        String steps = "{'title':'Steps','values':[['Step'],['1','Compare Attribute','#box','id=box'],['2','Compare Attribute (id)','#box','nope'],['3','Fly','#box','x']]}";
        // s1 has an empty Home sheet and is skipped, s2 has a relative home, s3 an absolute one
        // with a trailing slash, and s4 sits in folder G, outside sheetsId=F.
        for(String[] book : new String[][] {{"s1", "a-nohome", "F", "[]"}, {"s2", "beta", "F", "['Home URL','/index.html']"},
                {"s3", "gamma", "F", "['Home URL','" + startUrl + "/']"}, {"s4", "other", "G", "['Home URL','/index.html']"}})
            Files.writeString(data.resolve(book[0] + ".json"), ("{'name':'" + book[1] + "','folder':'" + book[2] + "','sheets':[{'title':'Home','values':[" + book[3] + "]}," + steps + "]}").replace('\'', '"'));
        // The token URI points at the local port, so the credential exchange also goes to the
        // Python server.
        Files.writeString(Path.of("credentials.json"), "{\"type\":\"authorized_user\",\"client_id\":\"c\",\"client_secret\":\"s\",\"refresh_token\":\"r\",\"token_uri\":\"http://127.0.0.1:" + port + "/token\"}");
        Process standIn = new ProcessBuilder("python3", "../../stubs/sheets_server.py", data.toString(), "" + port).inheritIO().start();
        try {
            // Waits up to 50 tries of 100 ms for the server to accept connections.
            for(int i = 0; i < 50; i++) try(Socket s = new Socket("127.0.0.1", port)) { break; } catch(IOException e) { Thread.sleep(100); }
            System.setProperty("sheets.rootUrl", "http://127.0.0.1:" + port + "/");
            String printed = run("sheetsId=F");
            assertTrue(printed.contains("Skipping tests for file a-nohome due to missing homeURL"));
            for(String book : List.of("s2", "s3", "s4")) {
                JsonArray rows = JsonParser.parseString(Files.readString(data.resolve(book + ".json"))).getAsJsonObject().getAsJsonArray("sheets").get(1).getAsJsonObject().getAsJsonArray("values");
                List<String> codes = new ArrayList<>();
                for(int r = 1; r < rows.size(); r++) codes.add(rows.get(r).getAsJsonArray().size() > 6 ? rows.get(r).getAsJsonArray().get(6).getAsString() : "");
                // Each book that runs gets pass, fail and error codes in column G; s4 is never
                // listed, so its rows get no G cell.
                assertEquals(book.equals("s4") ? List.of("", "", "") : List.of("1", "2", "3"), codes, book);
            }
        } finally { standIn.destroy(); }
    }

    @Test
    void sheetsRunFinishesWhenDriveCannotBeReached() throws Exception {
        // Without credentials, init fails, and the run must still reach the totals line.
        Files.deleteIfExists(Path.of("credentials.json"));
        String printed = run("sheetsId=F");
        assertTrue(printed.contains("FATAL DRIVE ERROR") && printed.contains(" finished: "), printed);
    }
}
