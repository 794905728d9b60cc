package org.pritador.ssds.getADCP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/** 
 * <code>ServletAccess</code> provides facility to access SSDS from java<BR>.
 * 
 */
public class ServletAccess {

    private static Logger _logger = Logger.getLogger(ServletAccess.class);

    private static final String SERVLET_URL = 
        "http://ssds.example:8080/servlet/GetOriginalDataServlet";
    private static final String DELIMITER =  "|";
    private String _servletURL = null;

    public ServletAccess() {
        _servletURL = SERVLET_URL;
    }

    public ServletAccess(String servletURL) {
        _servletURL = servletURL;
    }


    /**  
     * Reads the whole response of the servlet URL with the given query appended.
     */
    public String readServlet(String urlString)
        throws MalformedURLException, IOException
    {

        // The query is appended as is, so it must carry its own "?" or path.
        URL servletURL = new URL(_servletURL+urlString);

        InputStream inStream = servletURL.openStream();
        try {
            // Decoded with the platform default charset.
            InputStreamReader inreader = new InputStreamReader( inStream );
            BufferedReader reader = new BufferedReader( inreader );

            StringBuffer xmlString = new StringBuffer(4096);
            int ch;

            // Reads one char at a time; the BufferedReader keeps this from being one network read per
            // char.
            while ((ch = reader.read())!= -1) {
                xmlString.append((char)ch);
            }
            reader.close();
            inreader.close();
            inStream.close();
            return xmlString.toString();
        } finally {
            // Closes the stream also when reading fails.
            inStream.close();
        }


    }
  
    /**  
     * Calls the servlet with the given parameters and logs request and result.
     */
    public String callServlet(String servletParms)
        throws MalformedURLException, IOException {

        String result = null;

        // Built only for the debug log below.
        String query = _servletURL+servletParms;

        _logger.debug("Sending: "+query);

        // Only the parameters are passed, since readServlet prefixes the servlet URL itself.
        result = readServlet(servletParms);

        _logger.debug("Result: "+result);

        return result;
    }
}
