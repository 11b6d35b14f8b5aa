package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

/**
 * base class of the communication with the game server.
 * supplies default init method, opens HttpConnection and sets data.
 * the game must have MIDlet property "UNITYENTRYPOINT"
 * with the absolute script path of the server script
 */
public class ServerConnector 
{
    public static long sessionId;
    public static String language = "";
    public static MIDlet midlet;

    /**
     * initialisierung.
     *
     * @param midlet the running midlet
     */
    public static void init(MIDlet midlet) 
    {
        ServerConnector.midlet = midlet;

        // load the language from the relevant midlet attribute
        language = ServerConnector.midlet.getAppProperty("UNITYLANGUAGE");

        if (language != null) 
        {
            language = language.trim();
        } 
        else 
        {
            // A missing property becomes "" because writeUTF in openRequest throws on null.
            language = "";
        }
    }

    /**
     * initialisierung.
     * extra to be able to directly set the language.
     *
     * @param midlet the running midlet
     * @param lang   language to send to the server
     */
    public static void initWithLanguage(MIDlet midlet, String lang) 
    {
        ServerConnector.midlet = midlet;
        // lang is stored unchanged; null here makes every later openRequest fail at writeUTF.
        language = lang;
    }

    /**
     * creates a HttpConnection that can be used as basis
     * of a data connection. this must be closed.
     *
     * @return created connection
     * @throws IOException error
     */
    public static HttpConnection openConnection() throws IOException 
    {
        // UNITYENTRYPOINT must be set, and the cast throws unless the URL opens an HTTP
        // connection.
        return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    /**
     * prepare a new request. 
     * sets required fields
     * and return open data stream for writing (MUST BE CLOSED)
     * subclasses can complete the request with their specific fields
     *
     * @param con  connection to send the request on
     * @param type request type
     * @return stream to write the request body to
     * @throws IOException error
     */
    public static DataOutputStream openRequest(
            HttpConnection con,
            int type) throws IOException 
    {
        // Method and headers are set before the body stream is opened, because the connection
        // accepts them only in its setup state.
        con.setRequestMethod("POST");

        // content type
        String con_type = midlet.getAppProperty("UNITYCONTENTTYPE");

        if (con_type == null) 
        {
            con_type = "*/*";
        } 
        else 
        {
            con_type = con_type.trim();
            if ("NONE".equals(con_type)) 
            {
                con_type = null;
            }
        }

        // ok, still a type
        if (con_type != null) 
        {
            con.setRequestProperty("content-type", con_type);
        }

        // always accept everything from server
        con.setRequestProperty("accept", "*/*");

        // return a data output stream that can be written to
        DataOutputStream os = new DataOutputStream(((OutputConnection) con).openOutputStream());

        // what should we use for the user ident?
        String id = midlet.getAppProperty("UNITYUSERTAG") != null
                ? midlet.getAppProperty("UNITYUSERTAG").trim() : "UNITYUSERID";

        // write login
        // first a version field
        os.writeInt(90001);//version
        // UNITYUSERTAG names which property holds the user ident, defaulting to UNITYUSERID. If
        // that property is missing, trim throws NullPointerException and no request is sent.
        os.writeUTF(midlet.getAppProperty(id).trim());
        // A missing or non-numeric UNITYDEVICEID throws here and aborts the request.
        os.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        os.writeInt(getGameId());
        os.writeUTF(language);
        os.writeInt(0);

        // write request type
        os.writeInt(type);

        // The body now holds the common header: int 90001, UTF user id, int device id, int game
        // id, UTF language, int 0 and int type. Callers append their own fields after it and must
        // close the stream.
        return os;
    }

    /**
     * read the server response.
     * only works when preceeded with openRequest call.
     * the DataInputStream must be closed
     *
     * @param con connection the request was sent on
     * @return input stream of the underlying HttpConnection, or null if the server did not answer with HTTP 200
     * @throws IOException error
     */
    public static DataInputStream readResponse(HttpConnection con) throws IOException 
    {
        // result data input streams
        DataInputStream is = null;

        // get server result
        int connResult = 0;

        try 
        {
            connResult = con.getResponseCode();
        } 
        catch (IOException ex) 
        {
            // An unreachable server is treated like any non-200 answer: null is returned instead
            // of an exception.
            connResult = 0;
        }

        // check if we can get the data of the body
        if (connResult == HttpConnection.HTTP_OK) 
        {
            is = ((InputConnection) con).openDataInputStream();

            // load session id from stream
            sessionId = is.readLong();

            // throw away the remaining header values
            is.readInt();
            // The session id is stored in the static field, overwritten by every 200 answer. The
            // int, UTF and int after it are skipped, so the caller starts reading at the
            // request-specific data.
            is.readUTF();
            is.readInt();
        }

        // either exception or success - return result
        return is;
    }

    /**
     * reads the game id from the midlet property "UNITYGAMEID".
     *
     * @return the game id, or -1 if missing or invalid
     */
    public static int getGameId() 
    {
        int gid = -1;

        try 
        {
            String s = midlet.getAppProperty("UNITYGAMEID");

            if (s != null) 
            {
                // A missing property and unparseable text both give -1, which is then sent as the
                // game id.
                gid = Integer.parseInt(s.trim());
            }
        } 
        catch (Exception ex) 
        {
            gid = -1;
        }

        return gid;
    }

    public static void closeAll(
            DataInputStream is,
            DataOutputStream os,
            HttpConnection con) 
    {
        // close all resources
        if (os != null) 
        {
            try { os.close(); } catch (IOException ex1) {}
        }

        if (is != null) 
        {
            try { is.close(); } catch (IOException ex1) {}
        }

        if (con != null) 
        {
            // Each close has its own try, so one failure does not leave the others open; errors
            // are dropped.
            try { ((Connection) con).close(); } catch (IOException ex2) {}
        }
    }
}
