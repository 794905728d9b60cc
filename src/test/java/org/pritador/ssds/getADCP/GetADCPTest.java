/*
 * Tests GetADCP against an HTTP server on a loopback port that records each request's raw query
 * and answers with _body. Most cases run main in this JVM with System.out captured, then check
 * both the packet lines printed and the query sent. Help and option errors run main in a child
 * JVM, whose exit status and combined output are checked.
 */
package org.pritador.ssds.getADCP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.pritador.siam.devices.workhorse.WorkhorsePacketParserTest.ensemble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GetADCPTest {

    HttpServer _server;
    String _url;
    String _body = "";
    List<String> _queries = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the URL is built from the port actually bound.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/servlet", exchange -> {
            _queries.add(exchange.getRequestURI().getRawQuery());
            // The content length is the body's character count, which equals its byte count only
            // while bodies stay ASCII, as hex lines are.
            exchange.sendResponseHeaders(200, _body.length());
            exchange.getResponseBody().write(_body.getBytes());
            exchange.close();
        });
        _server.start();
        _url = "http://127.0.0.1:"+_server.getAddress().getPort()+"/servlet";
    }

    @After
    public void stopServer() {
        _server.stop(0);
    }

    /**
     * Each packet line is the device ID, 1, the timestamp and the ensemble as hex, ended by CRLF.
     */
    static String line(long id, long time, byte[] ensemble) {
        return id+",1,"+time+","+HexFormat.of().formatHex(ensemble)+"\r\n";
    }

    /** Runs main with the test's servlet and returns the packet lines it printed, without the log. */
    List<String> run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        List<String> all = new ArrayList<>(List.of("-servletURL", _url));
        all.addAll(Arrays.asList(args));
        try {
            GetADCP.main(all.toArray(new String[0]));
        } finally {
            // Restoring in finally keeps System.out from staying redirected when main throws.
            System.setOut(stdout);
        }
        List<String> printed = new ArrayList<>();
        for (String l : out.toString().split("\n")) {
            // Keeps lines of a timestamp and three values, each NaN or a signed value with four
            // decimals, so log lines are dropped.
            if (l.matches("\\d+( +(-?\\d\\.\\d{4}|NaN)){3}")) {
                printed.add(l);
            }
        }
        return printed;
    }

    @Test
    public void printsLastPacketsOfDevice() {
        byte[] badChecksum = ensemble(0x0100, 1, 2, 3, 4);
        badChecksum[16]++;
        // Only the first and last lines of device 1645 are expected to print; the other device,
        // the garbage line, the bad checksum and the line whose ffff (the hex of -1) became
        // non-hex characters all print nothing.
        _body = line(1645, 1000, ensemble(0x0100, 123, -456, -32768, 7))+line(1646, 2000, ensemble(0x0100, 1, 2, 3, 4))
            +"1645,garbage\n"+line(1645, 3000, badChecksum)
            +line(1645, 3500, ensemble(0x0100, -1, 0, 0, 0)).replace("ffff", "zzzz")+line(1645, 4000, ensemble(0x0100, -5, 0, 1000, 0));
        // -5 mm/s prints as -0.0050 and 1000 mm/s as 1.0000.
        assertEquals(List.of("1000  0.1230 -0.4560     NaN", "4000 -0.0050  0.0000  1.0000"),
                     run("-id", "1645", "-lastNumPackets", "5"));
        assertEquals(List.of("deviceID=1645&lastNumberOfPackets=5&convertTo=hex&isi=1"), _queries);
    }

    @Test
    public void printsPacketsOfTimeWindow() {
        _body = line(1645, 1500000000000L, ensemble(0x0100, 20, 30, 40, 0));
        // The start of 1500000000000 ms is sent as 1500000000 seconds, and deviceID 1645 is sent
        // though no -id is given.
        assertEquals(List.of("1500000000000  0.0200  0.0300  0.0400"), run("-start", "07/14/2017T02:40", "-numHours", "2"));
        assertEquals(List.of("deviceID=1645&startTimestampSeconds=1500000000&numHoursOffset=2&convertTo=hex&isi=1"), _queries);
    }

    @Test
    public void printsUsageAndMakesNoQueryOnHelpOrBadOption() throws Exception {
        // Each case lists the arguments and then the text its output must contain.
        String[][] cases = {{"-h", "usage: getADCP"}, {"-bogus", "-bogus: unknown option"},
                            {"-start", "13/45/2017", "Invalid timestring: 13/45/2017"}};
        for (String[] c : cases) {
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home")+"/bin/java", "-cp",
                System.getProperty("java.class.path"), GetADCP.class.getName(), "-servletURL", _url));
            command.addAll(Arrays.asList(c).subList(0, c.length-1));
            // Merging stderr into stdout finds the usage text on either stream.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes());
            // Help and a bad option both still exit with status 0.
            assertEquals(0, p.waitFor());
            assertTrue(output, output.contains(c[c.length-1]) && output.contains("usage: getADCP"));
        }
        // None of the cases sends a request to the server.
        assertEquals(List.of(), _queries);
    }

    @Test
    public void callServletReturnsResponse() throws IOException {
        _body = "1645,1,2,7F\nsecond line\n";
        // The argument is appended to the URL after its leading "?", and the body comes back
        // unchanged, newlines included.
        assertEquals(_body, new ServletAccess(_url).callServlet("?deviceID=7"));
        assertEquals(List.of("deviceID=7"), _queries);
    }
}
