package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Utility class for resource loading.
 */
public final class ResourceUtil 
{
    /**
     * Reads all data from the input stream.
     *
     * @param is To read from
     * @return All bytes that can be read
     * @throws Exception if anything goes wrong
     */
    public static byte[] readAll(InputStream is) throws Exception 
    {
        // filled chunks
        Vector chunks = new Vector();

        // the length of a chunk
        final int cSize = 1024;

        // current chunk
        byte[] buffer = new byte[cSize];

        // start position in buffer
        int start = 0;

        // read counter
        int read = 0;

        // Stops on -1 or on a 0-byte read; the stream is left open for the caller.
        do 
        {
            // advance position
            start += read;

            // A full buffer is saved before the next read. Reading with no room left would return
            // 0 and end the loop early.
            if (start == cSize) 
            {
                // save current buffer
                chunks.addElement(buffer);

                // create new buffer
                buffer = new byte[cSize];
                start = 0;
            }

            // read into the rest of the buffer
            read = is.read(buffer, start, cSize - start);
        } 
        while (read > 0);

        // combine all snippets
        int nChunks = chunks.size();
        // With 2500 bytes there are two saved chunks and start is 452, so the array is 452 + 2 *
        // 1024 = 2500 bytes. Exactly 1024 bytes leave start at 0 and skip the last copy.
        byte[] all = new byte[start + nChunks * cSize];

        // copy all chunks loaded so far
        for (int i = 0; i < nChunks; ++i) 
        {
            byte[] chunk = (byte[]) chunks.elementAt(i);
            System.arraycopy(chunk, 0, all, i * cSize, cSize);
        }

        // copy current buffer
        if (start > 0) 
        {
            System.arraycopy(buffer, 0, all, nChunks * cSize, start);
        }

        return all;

    }

    /**
     * Reads the provided resource as a byte array.
     *
     * @param name Of resource to read
     * @return Byte contents of the specified resource file, or null if reading failed
     */
    public static byte[] readResourceBytes(String name) 
    {
        byte[] ret = null;

        try 
        {
            InputStream dis = openResource(name);

            try 
            {
                ret = ResourceUtil.readAll(dis);
            } 
            finally 
            {
                dis.close();
            }
        } 
        catch (Exception ex) 
        {
        }

        // A missing resource and a read error both give null.
        return ret;
    }

    /**
     * load image.
     *
     * @param sName name
     * @return image, or null if it could not be loaded
     */
    public static Image loadImage(String sName) 
    {
        Image ret;
        try 
        {
            ret = Image.createImage(sName);
        } 
        catch (Exception ex) 
        {
            ret = null;
        }

        return ret;
    }

    /**
     * open resource.
     *
     * @param name Of resource to read
     * @return input stream wrapping the resource
     */
    public static final DataInputStream openResource(String name) 
    {
        // The lookup goes through String's class, so a name needs a leading slash to resolve from
        // the root. A missing resource is not reported here; the returned stream fails on its
        // first read.
        InputStream is = name.getClass().getResourceAsStream(name);
        DataInputStream head_result = null;

        head_result = new DataInputStream(is);

        return head_result;
    }
}
