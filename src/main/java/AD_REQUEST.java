/*
 * Fetches a banner ad over HTTP and wraps its click URL and decoded image frames in an AD_CLASS.
 * loadAD picks a network and builds its request URL. It reads the response page with adRequest,
 * cuts the link and image URL out of it with a network-specific parser, and downloads the image
 * through loadImage. Any exception along that path falls back to parseBuzzCity, which uses fixed
 * URLs. The class also makes random product ids and turns them into numeric registration codes,
 * with all randomness drawn from one static Random.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class AD_REQUEST {

    static final String ACTIVATION_TYPE = "WorldCup";

    /**
     * Two-character prefix of every id from createProductId; genRegCode drops the first two
     * characters, which for those ids are exactly this prefix.
     */
    private static final String PRODUCTIDENTIFY = "CP";
    public static final int totalFreeTry = 50;
    /**
     * Shared by GetRandom, so the ad choice and the product-id letters come from one sequence.
     */
    private static Random rand = new Random();

    public static void log(String str) {
        WorldCup.log(str);
    }

    /**
     * Replaces each non-overlapping occurrence of oldString, scanning left to right, and copies
     * everything else unchanged; "a&amp;b&amp;c" with "&amp;" to "&" gives "a&b&c".
     */
    private static String replace(String line, String oldString, String newString) {
        final StringBuffer buffer = new StringBuffer();
        int i = 0;
        // Look for the first occurrence of the old string
        int j = line.indexOf(oldString);

        // Iterate over the string
        while (j != -1) {
            // Add stuff before the old string, and the new string to the buffer
            buffer.append(line.substring(i, j)).append(newString);

            // Point i to the position to start looking in the next run, after the old string
            i = j + oldString.length();

            // Look for the next occurrence starting at the current position
            j = line.indexOf(oldString, i);
        }

        // Copies the tail after the last match, or the whole line when nothing matched.
        buffer.append(line.substring(i, line.length()));

        return buffer.toString();
    }

    /**
     * Cuts the link target and image URL out of an HTML anchor using fixed offsets that assume
     * double-quoted attributes; j-1 drops the closing quote before "><img".
     */
    private static AD_CLASS parseQuattro(String strContent) throws Exception {
        AD_CLASS thisAD = null;
        try {
            int i = strContent.indexOf("href=");
            int j = strContent.indexOf("><img");
            String clickURL = strContent.substring(i + 6, j-1); // 6 -> "href=\""
            clickURL = replace(clickURL, "&amp;", "&");
            // "<img src=\"http://.../ad-468x60_anim_en.gif\" border=\"0\" />
            String strImg = "";
            // A location= attribute, when present, takes precedence over the img src; both forms
            // end one character before " alt", which drops the closing quote.
            if (strContent.indexOf("location=") != -1) {
                i = strContent.indexOf("location=");
                j = strContent.indexOf(" alt");
                strImg = strContent.substring(i + 9, j-1); // 9 -> "location=\""
            } else {
                i = strContent.indexOf("<img src=");
                j = strContent.indexOf(" alt");
                strImg = strContent.substring(i + "<img src=".length() +1, j-1); // +1 -> \"
            }
            log("clickURL=" + clickURL);
            log("strImg=" + strImg);
            Image[] img = loadImage(strImg);
            thisAD = new AD_CLASS(clickURL, img);

        } catch (StringIndexOutOfBoundsException ex) {
            // Bad offsets from a missing marker surface as a plain Exception, which loadAD catches
            // before falling back.
            throw new Exception("StringIndexOutOfBoundsException");
        }
        
        return thisAD;
    }

    /**
     * Extracts the link the same way as parseQuattro, but reads the image URL from the first src=
     * up to the next quote.
     */
    private static AD_CLASS parseAdfonic(String strContent) throws Exception {
        AD_CLASS thisAD = null;
        try {
            int i = strContent.indexOf("href=");
            int j = strContent.indexOf("><img");
            String clickURL = strContent.substring(i + 6, j-1); // 6 -> "href=\""
            // <img src=\"http://.../banner_160x160.jpg\" alt=\"adfonic banner\" width=\"160\" height=\"160\" border=\"0px\" /></a><script type=\"text/javascript\" src=
            
            String strImg = "";
            i = strContent.indexOf("src=");
            // The opening quote sits at i+4 and the URL starts at i+5, so searching from i+6 finds
            // the closing quote as long as the URL is not empty.
            j = strContent.indexOf("\"", i+6);
            strImg = strContent.substring(i + "src=".length() + 1, j); // +1 -> "
            log("clickURL=" + clickURL);
            log("strImg=" + strImg);

            Image[] img = loadImage(strImg);
            thisAD = new AD_CLASS(clickURL, img);
        } catch (StringIndexOutOfBoundsException ex) {
            throw new Exception("StringIndexOutOfBoundsException");
        }
        return thisAD;
    }

    /**
     * Ends the link one character before the first '>' in the page; when the offsets fail, it
     * retries the link up to its closing quote and uses a fixed placeholder image instead.
     */
    private static AD_CLASS parseMojiva(String strContent) throws Exception {
        AD_CLASS thisAD = null;
        String strImg = "";
        String clickURL = "";
        // Declared outside the try so the catch block can log them and reuse i.
        int i = -1, j = -1,k = -1, l = -1;
        try {
            i = strContent.indexOf("href=");
            j = strContent.indexOf(">");
            clickURL = strContent.substring(i + 6, j-1); // 6 -> "href=\""

            // "<img src=\"http://.../media.png\" border=\"0px\" /></a";
            if (strContent.indexOf("location=") != -1) {
                k = strContent.indexOf("location=");
                l = strContent.indexOf(" alt");
                strImg = strContent.substring(k + 9, l-1); // 9 -> "location=\""
            } else {
                k = strContent.indexOf("src=");
                l = strContent.indexOf("\"", k+6);
                strImg = strContent.substring(k + "src=".length() + 1, l); // +1 -> \"
            }
            log("clickURL=" + clickURL);
            log("strImg=" + strImg);

            Image[] img = loadImage(strImg);
            thisAD = new AD_CLASS(clickURL, img);

        } catch (StringIndexOutOfBoundsException ex) {
            log(i + " " + j+ " " + k+ " " + l);
            // Without href= there is no link to recover, so the failure is passed on to loadAD.
            if (i == -1)
                throw new Exception("StringIndexOutOfBoundsException");

            // Ends the link at the quote after its opening one, independent of where the first '>'
            // falls.
            int quoteEnd = strContent.indexOf('\"', i+6);
            log("quoteEnd=" + quoteEnd);
            clickURL = strContent.substring(i + 6, quoteEnd);
            log("clickURL=" + clickURL);
            // get dummy 
            strImg = "http://www.adhost.example/mojiva.gif";
            Image[] img = loadImage(strImg);
            thisAD = new AD_CLASS(clickURL, img);
        }

        return thisAD;
    }

    /**
     * Needs no page request because both URLs are fixed; any load failure is logged and yields
     * null, so callers must handle a null ad.
     */
    private static AD_CLASS parseBuzzCity() {
        AD_CLASS thisAD = null;

        String clickURL = "http://click.buzzcity.net/click.php?partnerid=BUZZCITY_PARTNER_ID";
        String strImg = "http://ads.buzzcity.net/show.php?partnerid=BUZZCITY_PARTNER_ID";

        try {
            Image[] img = loadImage(strImg);
            thisAD = new AD_CLASS(clickURL, img);
        } catch (Exception ex) {
            log(ex.toString());
        }

        return thisAD;
    }

    /**
     * level chooses the slot or zone: 0, 1 and any other value map to three slots for the second
     * network, while 0 or 1 versus anything else map to two zones for the third.
     */
    public static AD_CLASS loadAD(int level) {
        String prodID = createProductId();
        AD_CLASS thisAD = null;
        String strPlatform = System.getProperty("microedition.platform");
        // The platform name is sent as the ua parameter, so an absent or empty property is
        // replaced by a generic value.
        if (strPlatform == null || strPlatform.length() == 0) {
            strPlatform = "J2ME";
        }

        int adSelect = GetRandom(1, 3);
        adSelect = 1;  // 1-BuzzCity, 2-Adfonic, 3-Mojiva.
        log("adSelect = " + adSelect);

        String urlName = "";
        switch (adSelect) {
            case 1:
                return parseBuzzCity();
            case 2:
                if (level == 0) {
                    urlName = "http://adfonic.net/js/ADFONIC_SLOT_ID_0?r.id=" + prodID;
                } else if (level == 1) {
                    urlName = "http://adfonic.net/js/ADFONIC_SLOT_ID_1?r.id=" + prodID;
                } else {
                    urlName = "http://adfonic.net/js/ADFONIC_SLOT_ID_2?r.id=" + prodID;
                }
                break;
            case 3:
                if (level == 0 || level == 1) {
                    urlName = "http://www.mojiva.com/adstatic.php?site=MOJIVA_SITE_ID_1&zone=MOJIVA_ZONE_ID_1&adstype=2&ua=" + strPlatform;
                } else {
                    urlName = "http://www.mojiva.com/adstatic.php?site=MOJIVA_SITE_ID_2&zone=MOJIVA_ZONE_ID_2&adstype=2&ua=" + strPlatform;
                }
                break;
        }

        try {
            log("urlName = " + urlName);
            String strContent = adRequest(urlName);
            log(strContent);
            if (adSelect == 1)
                thisAD = parseQuattro(strContent);
            if (adSelect == 2)
                thisAD = parseAdfonic(strContent);
            if (adSelect == 3)
                thisAD = parseMojiva(strContent);

        } catch (Exception ex) {
            // Any failure in the request or parsing drops to the fixed ad; the result is still
            // null if that also fails.
            log(ex.toString());
            log("use BuzzCity");
            thisAD = parseBuzzCity();
        }
        return thisAD;
    }

    /**
     * Builds "CP" plus eight letters A to Z, each picked by GetRandom(0, 25), giving ten
     * characters such as "CPKQMZARTB".
     */
    private static String createProductId() {
        char[] c0 = new char[26];
        char[] c1 = new char[8];

        for (int i = 0; i < c0.length; i++) {
            // 0x41 is 'A', so c0 holds the alphabet in order.
            c0[i] = (char)(0x41 + i);
        }
        for (int j = 0; j < c1.length; j++) {
            c1[j] = c0[GetRandom(0, 25)];
        }
        String str = PRODUCTIDENTIFY + new String(c1);
        c0 = null;
        c1 = null;
        return str;
    }

    /**
     * Maps each character after the first two to one decimal digit, (code/10 + code%8) mod 10: 'A'
     * (65) gives 6+1=7, and 'Z' (90) gives 9+2=11, kept as 1. An id from createProductId yields
     * eight digits, and input shorter than two characters makes substring throw.
     */
    public static String genRegCode(String productId) {
        String regStr = "";
        String digit = productId.substring(2);
        char[] digitChar = digit.toCharArray();
        int[] digitInt = new int[digitChar.length];
        for (int j = 0; j < digitChar.length; j++) {
            digitInt[j] = digitChar[j] / 10 + digitChar[j] % 8;
            // Keeps only the last decimal digit, since the sum is never negative.
            digitInt[j] -= digitInt[j] / 10 * 10;
            regStr += String.valueOf(digitInt[j]);
        }
        return regStr;
    }

    /**
     * Downloads one image URL and decodes it: a GIF of known length gives one Image per decoded
     * frame, and every other case gives a single Image.
     */
    private static Image[] loadImage(String strImg)  throws IOException{
        HttpConnection hc = null;
        DataInputStream is = null;
        Image[] img = null;
        try {
            hc = (HttpConnection) Connector.open(strImg);
            int status = hc.getResponseCode();
            // Both 200 and 302 responses are read; any other status throws.
            if (status == HttpConnection.HTTP_OK || status == HttpConnection.HTTP_MOVED_TEMP) {
                //Get the length and process the data
                int len = (int) hc.getLength();
                String type = hc.getType();
                log("loadImage status=" + status + " type=" + type + " len=" + len);
                String name = null;
                // Content types other than PNG, JPEG and GIF are treated like JPEG, so only a GIF
                // type reaches the multi-frame decoder.
                if (type.equals("image/png"))
                    name = ".png";
                else if (type.equals("image/jpeg")) {
                    name = ".jpg";
                } else if (type.equals("image/gif")) {
                    name = ".gif";
                } else {
                    name = ".jpg";
                }
                is = hc.openDataInputStream();
                // getLength is -1 when the server sends no length, so available() is the next
                // guess; 0 falls through to the growing buffer below.
                if (len <= 0) {
                    len = is.available();
                }
                if (len > 0) {
                    if (name.equals(".gif")) {
                        log("GifDecoder");
                        GifDecoder d = new GifDecoder();
                        if (d == null)
                            log("d is null");
                        if (is == null)
                            log("is is null");
                        int state = d.read(is);
                        int frameCount = d.getFrameCount();
                        log("status=" + state + " frameCount=" + frameCount);
                        // With no frames there is nothing to show, so the decoder state is
                        // reported as an error rather than returning an empty array.
                        if (frameCount == 0)
                            throw new IOException("GIF status=" + state);
                        img = new Image[frameCount];

                        for (int i = 0; i < frameCount; i++) {
                            img[i] = d.getFrame(i);
                        }
                    } else {
                        byte data[] = new byte[len];
                        is.readFully(data);
                        img = new Image[1];
                        img[0] = Image.createImage(data, 0, data.length);
                    }
                } else {
                    // length unknown: read byte by byte into a buffer, doubled when full, until EOF
                    byte data[];

                    byte b = 0;
                    boolean spin = true;
                    int count = 0;
                    data = new byte[1024 * 40];

                    while (spin) {
                        try {
                            b = is.readByte();
                            // Grows before writing: a 50,000-byte body fills all 40,960 bytes,
                            // then the buffer doubles to 81,920 and reading continues.
                            if (count == data.length) {
                                byte grown[] = new byte[count * 2];
                                System.arraycopy(data, 0, grown, 0, count);
                                data = grown;
                            }
                            data[count++] = b;
                        } catch (EOFException ex) {
                            spin = false;
                        }
                    }
                    log("count=" + count);
                    img = new Image[1];
                    // Only the first count bytes hold data; the rest of the buffer is spare
                    // capacity.
                    img[0] = Image.createImage(data, 0, count);
                }
            } else {
                throw new IOException("HTTP Response Code = " + status);
            }

        } finally {
            // Closes the stream and then the connection, both on success and on any exception.
            if (is != null) {
                is.close();
            }
            if (hc != null) {
                hc.close();
            }

        }
        return img;
    }

    /**
     * Returns the whole response body decoded as UTF-8; only status 200 is accepted, and the
     * reader and connection are closed either way.
     */
    private static String adRequest(String url) throws IOException {
        HttpConnection hc = null;
        InputStreamReader in = null;
        try {
            hc = (HttpConnection) Connector.open(url);
            int status = hc.getResponseCode();
            if (status == HttpConnection.HTTP_OK) {
                String strType = hc.getType();
                log("type = " + strType);
                in = new InputStreamReader(hc.openInputStream(), "UTF-8");
                StringBuffer strBuf = new StringBuffer();
                int ch = -1;
                // Reads one character at a time until read() returns -1 at the end of the stream.
                while ((ch = in.read()) >= 0) {
                    strBuf.append((char) ch);
                }
                String strContent = strBuf.toString();
                log("strLength=" + strContent.length());
                return strContent;
            } else {
                throw new IOException("HTTP Response Code = " + status);
            }

        } finally {
            if (in != null) {
                in.close();
            }
            if (hc != null) {
                hc.close();
            }

        }
    }

    /**
     * Returns a value from nMin to nMax inclusive. Negative n becomes -(n+1), which maps
     * Integer.MIN_VALUE to Integer.MAX_VALUE instead of overflowing as -n would. For example, n =
     * -5 becomes 4, and for the range 1..3 that gives 4 % 3 + 1 = 2.
     */
    public static int GetRandom (int nMin, int nMax) {
        int n = rand.nextInt();
        if (n < 0) {
            n = -(n + 1);
        }
        return n%((nMax+1)-nMin)+nMin;
    }

}
