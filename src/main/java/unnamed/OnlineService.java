package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Provides online services as high score, user properties, rating and registration.
 */
public class OnlineService extends ServerConnector 
{
    /**
     * Submits a high score to the server.
     *
     * @param score   the score to submit
     * @param name    the name to save with this highscore, sent as empty string if null
     * @param levelID the level of this highscore, sent as empty string if null
     * @param upload  receives the result string of the server if not null
     * @return the status returned by the server, or -1 on error
     */
    public static int submitHighScore(int score, String name, String levelID, StringBuffer upload) 
    {
        // the connection
        HttpConnection con = null;
        DataInputStream is = null;
        DataOutputStream os = null;

        // initial result
        int result = -1;

        try 
        {
            // open connection
            con = openConnection();

            // open request with specified request type
            os = openRequest(con, 0x01);

            // function id for adding highscore
            os.writeUTF("addHighScore");

            // parameters of your highscore to save
            os.writeInt(score);
            // writeUTF throws on null, so a missing name or level is sent as an empty string.
            os.writeUTF(name == null ? "" : name);
            os.writeUTF(levelID == null ? "" : levelID);

            // response
            is = readResponse(con);

            // get status from server
            result = is.readInt();

            // add result string, if requested
            if (upload != null) 
            {
                upload.append(is.readUTF());
            }
        } 
        catch (Exception ex) 
        {
            // Any failure, including the null stream readResponse gives on a non-200 answer, ends
            // here with -1, or with the status if it was already read. finally still closes
            // everything.
            return result;
        } 
        finally 
        {
            closeAll(is, os, con);
        }

        return result;
    }

    /**
     * Gets high scores from the server.
     *
     * @param levelID   the level of the highscore
     * @param n         number of entries to request
     * @param timeframe timeframe to search, sent as empty string if null
     * @return the open response stream (must be closed), or <CODE>null</CODE> if an error occurs
     */
    public static DataInputStream fetchHighScore(int levelID, int n, String timeframe) 
    {
        // result
        HttpConnection con = null;
        // On success the response stream is returned open, positioned after the status int, and
        // the caller must close it, which also closes the connection. A negative status closes the
        // stream and returns null.
        DataInputStream result = null;
        DataInputStream is = null;
        DataOutputStream os = null;

        try 
        {
            // open connection
            con = openConnection();

            // open request with specified request type
            os = openRequest(con, 0x01);

            // function id for getting highscore
            os.writeUTF("getHighScore");

            // level id
            os.writeInt(levelID);

            // grab n
            os.writeInt(n);

            // write timeframe
            os.writeUTF(timeframe == null ? "" : timeframe);

            // response
            is = readResponse(con);

            // read the status
            if (is.readInt() > -1) 
            {
                // the response is good for output,
                // return the stream itself
                result = is;
                // MicroEmulator's close() of the connection also closes this stream, so the
                // connection is left to be closed with the stream.
                con = null;
            } 
            else 
            {
                // negative result on error from
                // server. no data available
                is.close();
                is = null;
            }
        } 
        catch (Exception ioex) 
        {
            // something happened, close everything
            closeAll(is, os, con);

            // to no result
            result = null;
            is = null;
            os = null;
            // Fields are nulled after closing, so the finally block does not close them a second
            // time.
            con = null;
        } 
        finally 
        {
            // keep the response stream open, it is returned
            closeAll(null, os, con);
        }

        // ok, the result
        return result;
    }

    /**
     * requests the user properties specified
     * by prop string on platform. A comma-seperated
     * list of properties.
     *
     * @param prop   the properties to look up
     * @param result receives the resulting properties if not null
     * @return status
     */
    public static int lookupUserProp(String prop, StringBuffer result) 
    {
        // open connection
        HttpConnection con = null;
        DataInputStream is = null;
        DataOutputStream os = null;

        // initial result
        int status = 0;

        try 
        {
            con = openConnection();
            os = openRequest(con, 0x01);

            os.writeUTF("LookupUserProp");

            // write comma-seperated properties
            os.writeUTF(prop);

            // read the response code
            is = readResponse(con);

            // the internal status code
            status = is.readInt();

            // the resulting properties
            if (result != null) 
            {
                result.append(is.readUTF());
            }
        } 
        catch (Exception ex) 
        {
            // Status stays 0 when the failure comes before the status is read, such as a null prop
            // or a non-200 answer.
            return status;
        } 
        finally 
        {
            closeAll(is, os, con);
        }

        // ok, result
        return status;
    }

    public static int rateGame(int rating, String comment) 
    {
        // open connection
        HttpConnection con = null;
        DataInputStream is = null;
        DataOutputStream os = null;

        int status = 0;
        try 
        {
            con = openConnection();
            os = openRequest(con, 0x01);

            os.writeUTF("RATEGAME");
            os.writeInt(rating);

            // Without a comment the body ends after the rating; no empty string is sent in its
            // place.
            if (comment != null) 
            {
                os.writeUTF(comment);
            }

            // read the response code
            is = readResponse(con);
            status = is.readInt();
        } 
        catch (Exception ex) 
        {
            // Any failure gives 0, even if a status was already read.
            status = 0;
        } 
        finally 
        {
            closeAll(is, os, con);
        }
        return status;
    }

    public static int registerUser(String id, String pass, StringBuffer result) 
    {
        // open connection
        HttpConnection con = null;
        DataInputStream is = null;
        DataOutputStream os = null;

        int status = 0;
        try 
        {
            con = openConnection();
            os = openRequest(con, 0x01);

            os.writeUTF("REGISTERUSER");
            // A null id makes writeUTF throw, and 0 is returned.
            os.writeUTF(id);

            // A null pass is left out of the body rather than sent as an empty string.
            if (pass != null) 
            {
                os.writeUTF(pass);
            }

            // read the response code
            is = readResponse(con);

            // result code
            status = is.readInt();
            // result must not be null; a null buffer throws here and the status already read is
            // returned.
            result.append(is.readUTF());
        } 
        catch (Exception ex) 
        {
            return status;
        } 
        finally 
        {
            closeAll(is, os, con);
        }

        // ok, done
        return status;
    }
}
