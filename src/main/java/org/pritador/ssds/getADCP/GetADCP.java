/*
 * Command-line tool that asks an SSDS servlet for one device's packets as hex text, turns each
 * line back into bytes, parses it as a Workhorse ADCP packet and prints the timestamp with the X,
 * Y and Z velocities. main copies the options into the instance fields, then getAndPrintData
 * builds the query from those fields with buildQuery, reads the whole reply through ServletAccess
 * and handles it line by line. _useLastNumPackets picks between a packet count and a start time
 * plus hours.
 */
package org.pritador.ssds.getADCP;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.StringTokenizer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.pritador.siam.devices.workhorse.WorkhorsePacketParser;
import org.pritador.siam.distributed.PacketParser;
import org.pritador.siam.distributed.SensorDataPacket;
import org.pritador.siam.utils.PrintfFormat;
import org.pritador.siam.utils.TimeUtils;

public class GetADCP {

    protected static Logger _log4j = Logger.getLogger(GetADCP.class);

    public final static int MAX_PACKET_SIZE = 2048;

    long _deviceID = 1645;
    /**
     * Treated as milliseconds, since buildQuery divides it by 1000 to send seconds.
     */
    long _startTime = 0;
    long _lastNumPackets = 100;
    long _numHours = 1;
    /**
     * main sets this true for -lastNumPackets and false for -start or -numHours, so whichever of
     * these options comes last picks the query form.
     */
    boolean _useLastNumPackets = true;
    String _servletURL = "http://ssds.example:8080/servlet/GetOriginalDataServlet";


    public GetADCP() {
    }


    /**
     * The result starts with "?" and is appended directly to the servlet URL. With the defaults it
     * is "?deviceID=1645&lastNumberOfPackets=100&convertTo=hex&isi=1". With the flag false,
     * _startTime 86400000 and _numHours 2, it is
     * "?deviceID=1645&startTimestampSeconds=86400&numHoursOffset=2&convertTo=hex&isi=1".
     */
    public String buildQuery() {

        StringBuffer sb = new StringBuffer(256);

        sb.append("?deviceID=");
        sb.append(_deviceID);

        if (_useLastNumPackets) {
            sb.append("&lastNumberOfPackets=");
            sb.append(_lastNumPackets);
        } else {
            sb.append("&startTimestampSeconds=");
            sb.append(_startTime/1000L);
            sb.append("&numHoursOffset=");
            sb.append(_numHours);
        }

        sb.append("&convertTo=hex&isi=1");

        return sb.toString();
    }
    

    public void getAndPrintData() throws MalformedURLException, IOException {

        ServletAccess serv = new ServletAccess(_servletURL);
        String query = buildQuery();

        _log4j.debug("Query = "+query);
        String response = serv.readServlet(query);
        _log4j.debug("Response = "+response);

        // Splitting on both CR and LF handles CRLF replies, because StringTokenizer skips the
        // empty tokens between them.
        StringTokenizer st = new StringTokenizer(response, "\n\r");
        // One packet object serves every line; only its data buffer is replaced before each parse.
        SensorDataPacket pkt = new SensorDataPacket(_deviceID, MAX_PACKET_SIZE);
        pkt.setRecordType(1L);

        WorkhorsePacketParser pktParser = new WorkhorsePacketParser("ADCP");
        
        PrintfFormat fmt = new PrintfFormat("%7.4f");

        // Each line is read as id, unused field, timestamp, hex data, separated by commas. A bad
        // number or too few fields throws, and the empty catch at the end skips that line
        // silently.
        while (st.hasMoreTokens()) {
            try {
                StringTokenizer lineTok = new StringTokenizer(st.nextToken(), ",");
                long id = Long.parseLong(lineTok.nextToken());
                // Lines for any other device id are ignored.
                if (id == _deviceID) {
                    int errorPos = -1;
                    // Second field is not used
                    lineTok.nextToken();
                    long dateTime = Long.parseLong(lineTok.nextToken());
                    String instData =  lineTok.nextToken();
                    // An odd-length hex string drops its last character: "0A1" gives one byte.
                    int dataLen = instData.length()/2;
                    byte[] byteData = new byte[dataLen];
                    // Convert hex string, two characters per byte
                    for (int i=0; i<dataLen; i++) {
                        try {
                            // Character.digit gives -1 for a non-hex character instead of throwing.
                            if (Character.digit(instData.charAt(2*i), 16) < 0 || Character.digit(instData.charAt(2*i+1), 16) < 0) {
                                throw new NumberFormatException("Not a hex digit");
                            }
                            // High digit times 16 plus low digit, so "3F" gives 16*3 + 15 = 63.
                            byteData[i] = (byte)((0xFF & (16*Character.digit(instData.charAt(2*i), 16)))
                                                 + (0xF & Character.digit(instData.charAt(2*i+1), 16)));
                        } catch (Exception e) {
                            // Only the last bad position is kept. The bad byte is zeroed, but the
                            // whole line is then only logged and never parsed.
                            errorPos = i;
                            byteData[i] = 0;
                        }
                    }
                    if (errorPos >= 0) {
                        _log4j.error("Error at position "+errorPos+
                                    "(/"+dataLen+
                                     ") in line: "+instData);
                    } else {
                        pkt.setDataBuffer(byteData);
                        try {
                            // A missing field or a value that is not a Number throws here and is
                            // logged with the hex line.
                            PacketParser.Field[] fields = pktParser.parseFields(pkt);
                            PacketParser.Field field = PacketParser.getField(fields, "velocityX");
                            double velX = ((Number)field.getValue()).doubleValue();
                            field = PacketParser.getField(fields, "velocityY");
                            double velY = ((Number)field.getValue()).doubleValue();
                            field = PacketParser.getField(fields, "velocityZ");
                            double velZ = ((Number)field.getValue()).doubleValue();
                            // "%7.4f" pads to width 7, so a timestamp 1234 with velocities 1.5,
                            // -0.25 and 0 prints "1234  1.5000 -0.2500  0.0000".
                            System.out.println(dateTime+" "+fmt.sprintf(velX)+
                                               " "+fmt.sprintf(velY)+
                                               " "+fmt.sprintf(velZ));
                        } catch (Exception nde) {
                            _log4j.error("Error parsing packet: "+instData+"\nException: "+nde);
                        }
                    }
                }
            } catch (Exception e) { }
        }
    }


    /**
     * Exits with status 0 both for -h and after a bad option.
     */
    public void printUsageAndExit() {
        System.err.println("");
        System.err.println("usage: getADCP <options>");
        System.err.println("");
        System.err.println("Options:");
        System.err.println(" -h     print this message");
        System.err.println(" -id <id> print data for device <id> - default is 1645");
        System.err.println(" -lastNumPackets <numPkts> print the last <numPkts>");
        System.err.println(" -start <time> print packets with timestamp after "+
                                        " <time>(1)");
        System.err.println(" -numHours <numHours> print <numHours> worth of"+
                                        " packets after -start time");
        System.err.println(" -servletURL <URL> access SSDS via <URL> "+
                           "(default "+
                           "http://ssds.example:8080/servlet/"+
                           "GetOriginalDataServlet");
        System.err.println("");
        System.err.println("Default values will print last 100 packets "+
                                        "for ID 1645");
        System.err.println("Specify time period with either -lastNumPackets OR "+
                                        "-start and -numHours");
        System.err.println("");
        System.err.println("Notes:");
        System.err.println("  (1) <time> format: 'mm/dd/yyyy[Thh:mm[:ss]]'");
        System.err.println("");

        System.exit(0);
    }


    /**
     * Usage: java GetADCP
     */
    public static void main(String args[])
    {

        // First configures log4j from the system properties, then BasicConfigurator adds a console
        // appender.
        PropertyConfigurator.configure(System.getProperties());
        BasicConfigurator.configure();
        GetADCP getADCP = new GetADCP();

        boolean error=false;

        // An option that takes a value matches only if a next argument exists; otherwise it falls
        // through to "unknown option". i is advanced only after a successful parse, so a bad value
        // is also examined as an option on the next pass and reported as unknown.
        for (int i = 0; i < args.length; i++) {

            if (args[i].equals("-h")) {
                getADCP.printUsageAndExit();
                return;
            }            

            else if (args[i].equals("-id") && i < args.length-1)
            {
                try {
                    getADCP._deviceID = Long.parseLong(args[i+1]);
                    i++;
                } catch (NumberFormatException e) {
                    _log4j.error("Invalid device ID: " + args[i+1]);
                    error = true;
                }
                
            }


            else if (args[i].equals("-lastNumPackets") && i < args.length-1)
            {
                try {
                    getADCP._lastNumPackets = Long.parseLong(args[i+1]);
                    i++;
                    getADCP._useLastNumPackets = true;
                } catch (NumberFormatException e) {
                    _log4j.error("Invalid device numPackets: " + args[i+1]);
                    error = true;
                }
                
            }


            else if (args[i].equals("-start") && i < args.length-1)
            {
                try
                {
                    getADCP._startTime = TimeUtils.parseDateTime(args[i+1]);
                    i++;
                    getADCP._useLastNumPackets = false;
                }

                catch (ParseException e)
                {
                    System.err.println("Invalid timestring: " + args[i+1]);
                    error = true;
                }

            }
            

            else if (args[i].equals("-numHours") && i < args.length-1)
            {
                try {
                    getADCP._numHours = Long.parseLong(args[i+1]);
                    i++;
                    getADCP._useLastNumPackets = false;
                } catch (NumberFormatException e) {
                    _log4j.error("Invalid device numHours: " + args[i+1]);
                    error = true;
                }
                
            }

            else if (args[i].equals("-servletURL") && i < args.length-1)
            {
                // Not checked here; a malformed URL surfaces as the exception caught around
                // getAndPrintData and printed to stderr.
                getADCP._servletURL = args[i+1];
                i++;
            }
            

            else
            {
                System.err.println(args[i] + ": unknown option");
                error = true;
            }
        } 
        // printUsageAndExit ends the process, so no query is sent after any option error.
        if (error)
        {
            getADCP.printUsageAndExit();
        }
        
        // Any failure to reach or read the servlet ends the run with only the exception printed;
        // errors within single lines are handled inside getAndPrintData.
        try {
            getADCP.getAndPrintData();
        } catch (Exception e) {
            System.err.println(e);
        }
    }

}
