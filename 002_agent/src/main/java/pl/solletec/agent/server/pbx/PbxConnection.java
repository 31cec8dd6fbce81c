/*
 * Talks to a PBX over plain HTTP: it fetches a nonce from get_nonce.cgi, then sends CGI requests
 * that carry the nonce and an MD5 response built from the password, the nonce and a per-request
 * counter. Most answers are read fully into memory, checked against their Content-Length,
 * RC4-decrypted with a key derived from the password and zlib-inflated into UTF-8 text; record
 * files are returned as raw bytes. The nonce and counter are shared state: constructing the object
 * fetches the first nonce and every request advances the counter. The public query methods make up
 * to three attempts and fetch a fresh nonce after each failure.
 */
package pl.solletec.agent.server.pbx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.clarenceho.crypto.RC4;

import pl.solletec.agent.server.exceptions.PbxAuthenticationException;
import pl.solletec.agent.server.exceptions.PbxContentLengthException;
import pl.solletec.agent.server.exceptions.PbxFileNotFoundException;
import pl.solletec.agent.server.exceptions.PbxOperationException;

/**
 * PbxConnection to handle connection between server and pbx via http query 
 * (cgi scripts)
 * 
 */
public class PbxConnection {
   
   private static final Logger LOGGER =  Logger.getLogger(PbxConnection.class.getName());
   /**
    * Connect and read timeout in milliseconds for data requests in queryPbx; nonce requests use a
    * fixed 3000 ms instead.
    */
   public static final int MAX_TIMEOUT = 9000;
   
   private String password = "PBX_PASSWORD";
   private String address = "192.168.1.250";
   /**
    * Nonce issued by the pbx, hex text whose first 32 characters getResponse reads as 16 bytes. It
    * is set by resetNonce and sent unchanged with every request until the next reset.
    */
   private String nonce = null;
   private int port = 80;
   /**
    * Counter mixed into each response hash. resetNonce sets it to 1 and getResponse increments it
    * after use, so consecutive requests on one nonce hash 1, 2, 3 and so on.
    */
   private int count = 0;

   
    /**
     * Default constructor: creates pbx proxy based on default
     * values: address, port and password
     * 
     * @throws PbxOperationException
     * @throws java.net.SocketTimeoutException 
     */
    public PbxConnection() throws PbxOperationException, SocketTimeoutException
    {
        // Construction already performs a network request, so an unreachable pbx makes the
        // constructor throw.
        resetNonce();
    }
    
    /*
     * Creates pbx proxy based on specified parameters
     * Getter and setter methods also provided
     * 
     * @param address address of pbx
     * @param port port of pbx
     * @param password password of pbx
     * @throws PbxOperationException
     * @throws java.net.SocketTimeoutException
     */
    public PbxConnection(String address, int port, String password) throws PbxOperationException, SocketTimeoutException {
        this.address    = address;
        this.port       = port;
        this.password   = password;
        // The fields are assigned before the nonce fetch because getNonce builds its URL from
        // address and port.
        resetNonce();
    }
    
    /**
     * Fetches a fresh nonce from the pbx and restarts the request counter.
     *
     * @throws PbxOperationException
     * @throws java.net.SocketTimeoutException 
     */
    private final void resetNonce()
            throws PbxOperationException, SocketTimeoutException
    {
        // The counter is reset before the fetch, so if getNonce throws, the old nonce stays in
        // place with the counter back at 1.
        count = 1;
        nonce = getNonce();
        LOGGER.log(Level.INFO, "resetNonce: {0}", nonce);
    }

    /**
     * Computes the authentication response as the hex MD5 of the raw
     * MD5 of the password, the raw nonce bytes and the request counter.
     * 
     * @return hex encoded response
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException 
     */
    private final String getResponse()
            throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md5password = MessageDigest.getInstance("MD5");
        md5password.reset();
        md5password.update(this.password.getBytes("ISO-8859-1"));

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.reset();

        // Signum 1 keeps the digest positive, and %032X left-pads with zeros, so the string is
        // always 32 hex digits even when the leading digest bytes are zero.
        BigInteger bint = new BigInteger(1, md5password.digest());
        String hexstr = String.format("%1$032X", bint).toLowerCase();
        String binstr = "";
        // Turns each hex pair back into a char from 0 to 255; for example "a3" becomes char 163.
        // ISO-8859-1 maps these chars one-to-one to bytes, so md5 is fed the raw 16-byte digest.
        for (int i = 0; i < 32; i+=2) {
            binstr += (char)((Character.digit(hexstr.charAt(i), 16) << 4) |
                               Character.digit(hexstr.charAt(i+1), 16));
        }
        md5.update(binstr.getBytes("ISO-8859-1"));
        binstr = "";
        // The nonce is read the same way, so it must have at least 32 characters or charAt throws;
        // characters past the 32nd are ignored.
        for (int i = 0; i < 32; i+=2) {
            binstr += (char)((Character.digit(nonce.charAt(i), 16) << 4) |
                               Character.digit(nonce.charAt(i+1), 16));
        }
        md5.update(binstr.getBytes("ISO-8859-1"));
        // The counter enters as decimal text; for example, 12 contributes the two bytes "1" and
        // "2".
        md5.update(String.valueOf(count).getBytes("ISO-8859-1"));
        // Incremented even if the request later fails, so the next call always uses a new counter
        // value.
        count++;
        
        bint = new BigInteger(1, md5.digest());
        hexstr = String.format("%1$032X", bint).toLowerCase();
        binstr = "";
        for (int i = 0; i < 32; i+=2) {
            binstr += (char)((Character.digit(hexstr.charAt(i), 16) << 4) |
                               Character.digit(hexstr.charAt(i+1), 16));
        }
        // The lowercase 32-digit hex form is what goes into the response query parameter.
        return hexstr;
    }
                
    /**
     * Requests a nonce from the pbx.
     * 
     * @return nonce returned by the pbx
     * @throws PbxOperationException
     * @throws java.net.SocketTimeoutException
     */
    private final String getNonce()
            throws PbxOperationException, SocketTimeoutException
    {
        HttpURLConnection http = null;
        try {
            String answer = "";
            String urlStr  = new StringBuilder("http://")
                    .append(address)
                    .append(String.format(":%d/", port))
                    .append("get_nonce.cgi").toString();
            
            URL url = new URL(urlStr);
              http =  (HttpURLConnection)url.openConnection();
              http.setConnectTimeout(3000);
              http.setReadTimeout(3000);
            InputStream is = http.getInputStream();
            http.connect();

            int byteRead = -1;

            // Reads the body one byte at a time and maps each byte to the char with the same
            // value, so the nonce is the body text byte for byte.
            while ((byteRead = is.read()) != -1) {
                answer += (char)byteRead;
            }

            is.close();

            http.disconnect();

            return answer;
        } catch (SocketTimeoutException ex) {
            throw ex;
        } 
        catch (Exception ex) {
            throw new PbxOperationException(ex.getMessage());
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        
    }


    /**
     * Synchronized so that the counter increment in getResponse and the nonce placed in the URL
     * belong to one request when several threads share this object.
     */
    private final synchronized byte[] queryPbx(String page, String params)
            throws PbxOperationException, PbxFileNotFoundException, SocketTimeoutException
    {
        
        HttpURLConnection http = null;
        try {
            String addr = new StringBuilder("http://")
                    .append(address)
                    .append(String.format(":%d/", port))
                    .append(page).toString();
            addr += "?nonce="+ nonce +"&response="+getResponse();
            
            if(params != null && !params.trim().isEmpty())
                addr += ("&" + params.trim());
            
            
            LOGGER.log(Level.INFO, "queryPbx: {0}", addr);

            URL url = new URL(addr);
            http = (HttpURLConnection)url.openConnection();
            http.setConnectTimeout(PbxConnection.MAX_TIMEOUT);
            http.setReadTimeout(PbxConnection.MAX_TIMEOUT);
            http.connect();
            // Read before the status check and compared once the body is drained; a response
            // without the header gives -1 and fails that comparison.
            int content_length = http.getContentLength();
            // Status codes are checked before getInputStream: 404 and 406 map to file-not-found
            // and 405 to an authentication failure, while other codes fall through.
            switch (http.getResponseCode()) {
                case 404:
                case 406:
                    throw new PbxFileNotFoundException();
                case 405:
                    throw new PbxAuthenticationException();
            }
    	    InputStream is = http.getInputStream();

            // An interrupt during these pauses is swallowed, so reading continues with the
            // thread's interrupt flag cleared.
            try { Thread.sleep(100); } catch (InterruptedException e) {} 


            ByteArrayOutputStream bos = new ByteArrayOutputStream();   
            byte[] buf = new byte[8*1024];
            int byteRead = -1;

            // Copies the body into memory in 8 KB chunks, so the whole answer is held before it is
            // returned.
            while ((byteRead = is.read(buf)) != -1) {
              bos.write(buf, 0, byteRead);
              try { Thread.sleep(1); } catch (InterruptedException e) {} 
            }
            
            try { bos.close(); } catch(IOException e) {}

            is.close();

            http.disconnect();

            // Any difference between the announced length and the bytes received raises
            // PbxContentLengthException.
            if (content_length != bos.size()) {
                throw new PbxContentLengthException();
            }

            return bos.toByteArray();
        } catch (PbxFileNotFoundException e) {
            throw e;
        } catch (PbxAuthenticationException e) {
            throw e; 
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException ex) { 
            // getInputStream throws IOException for error statuses not handled above. The standard
            // message text is matched so that 405 and 404 map the same way as the explicit checks,
            // and anything else becomes PbxOperationException.
            if (ex.getMessage().startsWith("Server returned HTTP response code: 405")) {
                throw new PbxAuthenticationException();
            } else if (ex.getMessage().startsWith("Server returned HTTP response code: 404")) {
                throw new PbxFileNotFoundException();
            } else {
                throw new PbxOperationException(ex.getMessage());
            }
        } catch (Exception ex) { // Catch all the others
            // Any remaining failure, including hashing errors from getResponse, is wrapped
            // together with its message.
            throw new PbxOperationException(ex.getMessage());
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }
    
    /**
     * Fetches the report page, decrypts and inflates it, and decodes it as UTF-8. After each
     * failed attempt a new nonce is fetched, with errors from that fetch ignored; after three
     * failures the call throws.
     */
    public synchronized String queryPbxReport() throws PbxOperationException
    {
       for(int i = 0; i < 3; i++) {
        try {
            return new String(decryptAndUncompress(queryPbx("get_data.cgi", "report=1")), "UTF-8");
        } catch(SocketTimeoutException e) {
            LOGGER.severe(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            LOGGER.severe(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            LOGGER.severe(e.getMessage());
        } catch (PbxFileNotFoundException e) {
            LOGGER.severe(e.getMessage());
        } catch (DataFormatException e) {
            LOGGER.severe(e.getMessage());
        } catch (PbxOperationException e) {
            LOGGER.severe(e.getMessage());         
        }
        try {
            resetNonce();
        } catch(SocketTimeoutException | PbxOperationException e) {
            ;
        }
       }
       throw new PbxOperationException("queryPbxReport() failed");
    }

    /**
     * Follows the same three-attempt pattern as queryPbxReport, but logs the decoded result and
     * returns null instead of throwing when every attempt fails.
     */
    public final String queryPbxSD()
    {
        for(int i = 0; i < 3; i++) {
            try {
                byte[] ans = queryPbx("record_data.cgi", "sd=1");
                String result = new String(decryptAndUncompress(ans), "UTF-8");
                LOGGER.info(result);
                return result;
           } catch (UnsupportedEncodingException e) {
                LOGGER.severe(e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                LOGGER.severe(e.getMessage());
            } catch (DataFormatException e) {
                LOGGER.severe(e.getMessage());
            } catch (PbxOperationException e) {
                LOGGER.severe(e.getMessage());
            } catch (SocketTimeoutException e) {
                LOGGER.severe(e.getMessage());
            }

            try {
                resetNonce();
            } catch (PbxOperationException | SocketTimeoutException e) {
            }
        }
        return null;
    }

    /**
     * Unlike the other record_data queries, a timeout is rethrown at once. A second authentication
     * failure is also rethrown, while the first only triggers a nonce reset and a retry.
     */
    public final String queryPbxMisc() throws PbxAuthenticationException, SocketTimeoutException
    {
        int auth = 0;
        for(int i = 0; i < 3; i++) {
            try {
                byte[] ans = queryPbx("record_data.cgi", "misc=1");
                return new String(decryptAndUncompress(ans), "UTF-8");
           } catch (UnsupportedEncodingException e) {
                LOGGER.severe(e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                LOGGER.severe(e.getMessage());
            } catch (DataFormatException e) {
                LOGGER.severe(e.getMessage());
            } catch (PbxAuthenticationException e) {
                // auth starts at 0, so the first failure tests 0 > 0 and retries; the second tests
                // 1 > 0 and throws.
                if(auth++ > 0) {
                    LOGGER.severe(e.getMessage());
                    throw e;
                }
            } catch (PbxOperationException e) {
                LOGGER.severe(e.getMessage());
            } catch (SocketTimeoutException e) {
                LOGGER.severe(e.getMessage());
                throw e;
            }
            try {
                // Only PbxOperationException is caught here, so a timeout while fetching the nonce
                // also escapes the method.
                resetNonce();
            } catch (PbxOperationException e) {
            }
        }
        return null;
    }

    /**
     * Returns the decoded subscriber descriptions, or null after three failed attempts with a
     * nonce reset after each one.
     */
    public final String queryPbxSubscribers()
    {
        for(int i = 0; i < 3; i++) {
            try {
                byte[] ans = queryPbx("record_data.cgi", "descriptions=1");
                return new String(decryptAndUncompress(ans), "UTF-8");
           } catch (UnsupportedEncodingException e) {
                LOGGER.severe(e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                LOGGER.severe(e.getMessage());
            } catch (DataFormatException e) {
                LOGGER.severe(e.getMessage());
            } catch (PbxOperationException e) {
                LOGGER.severe(e.getMessage());
            } catch (SocketTimeoutException e) {
                LOGGER.severe(e.getMessage());
            }

            try {
                resetNonce();
            } catch (PbxOperationException | SocketTimeoutException e) {
            }
        }
        return null;
    }
    
    /**
     * Returns the decoded virtual number list, or null after three failed attempts with a nonce
     * reset after each one.
     */
    public final String queryPbxVirtualSubscribers()
    {
        for(int i = 0; i < 3; i++) {
            try {
                byte[] ans = queryPbx("record_data.cgi", "virtual_numbers=1");
                return new String(decryptAndUncompress(ans), "UTF-8");
           } catch (UnsupportedEncodingException e) {
                LOGGER.severe(e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                LOGGER.severe(e.getMessage());
            } catch (DataFormatException e) {
                LOGGER.severe(e.getMessage());
            } catch (PbxOperationException e) {
                LOGGER.severe(e.getMessage());
            } catch (SocketTimeoutException e) {
                LOGGER.severe(e.getMessage());
            }

            try {
                resetNonce();
            } catch (PbxOperationException | SocketTimeoutException e) {
            }
        }
        return null;
    }
    
    /**
     * Returns the raw answer bytes without decryption or inflation. Both identifiers are sent in
     * decimal, and a null fs_uid or id throws NullPointerException before any request is made.
     */
    public final byte[] queryPbxRecordFile(BigInteger fs_uid, BigInteger id)
            throws PbxFileNotFoundException, PbxOperationException
    {
        for(int i = 0; i < 3; i++) {
            try {
                return queryPbx("record_file.cgi",
                                String.format("fs_uid=%s&id=%s", 
                                               fs_uid.toString(),
                                               id.toString()));
            } catch (PbxFileNotFoundException e) {
                // A missing file is not retried; other failures get a fresh nonce and another
                // attempt, up to three in total.
                throw e;
            } catch (PbxOperationException | SocketTimeoutException e) {
            }
            try {
                resetNonce();
            } catch (PbxOperationException | SocketTimeoutException e) {
            }
        }
        throw new PbxOperationException("Get file operation exception");
    }
    
    /**
     * Decrypts the pbx answer with RC4 keyed by the hex MD5 of the password
     * (dropping the first 1024 keystream bytes) and inflates the result.
     * 
     * @param input encrypted and compressed data
     * @return decrypted and uncompressed data
     * @throws DataFormatException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException 
     */
    private byte[] decryptAndUncompress(byte[] input) throws
                DataFormatException, UnsupportedEncodingException, NoSuchAlgorithmException
    {    
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        md.update(password.getBytes("ISO-8859-1"));
        BigInteger bi = new BigInteger(1, md.digest());
        // The RC4 key is the 32 lowercase hex characters of the password's MD5, not the raw 16
        // digest bytes that getResponse uses.
        String md5Pass = String.format("%1$032X", bi).toLowerCase();
        RC4 rc4 = new RC4(md5Pass.getBytes());
        rc4.rc4(new byte[1024]);
        byte[] output = rc4.rc4(input);
        Inflater decompressor = new Inflater();
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        byte[] bufferDecompressor = new byte[4096];
        byteArray.reset();
        decompressor.reset();
        decompressor.setInput(output);
        // Inflater here expects a zlib-wrapped stream. The loop ends at the stream end or when
        // input runs out, so truncated input returns what was inflated so far instead of throwing,
        // while corrupt data throws DataFormatException.
        while (!decompressor.finished() && decompressor.getRemaining() > 0) {
            int size = decompressor.inflate(bufferDecompressor);
            byteArray.write(bufferDecompressor, 0, size);
        }
        // Frees the native memory held by the Inflater.
        decompressor.end();
        return byteArray.toByteArray();
   } 

   public final String getPassword() {
        return password;
   }

   /**
    * Takes effect on the next request, since getResponse and decryptAndUncompress read the field
    * on every call; the current nonce is not fetched again.
    */
   public final void setPassword(String password) {
       this.password = password;
   }

   public final String getAddress() {
       return address;
   }

   /**
    * The current nonce is kept; a nonce from the new address is fetched only after a failed
    * request triggers resetNonce.
    */
   public final void setAddress(String address) {
       this.address = address;
   }

   public final int getPort() {
       return port;
   }

   public final void setPort(int port) {
       this.port = port;
   }
}
