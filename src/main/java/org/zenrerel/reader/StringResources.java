package org.zenrerel.reader;

import java.util.Hashtable;

/**
 * String resources are stored in a properties file which is loaded from the
 * project's JAR at startup. The file is formatted just like a .properties
 * file is, except that the "\n" escape sequence is processed as a newline.
 * Trailing comments are <i>not</i> supported.
 *
 */
final class StringResources
{

    /**
     * Loads the properties file and parses it.
     *
     * @param resFileName the name of the properties file without the
     *                    .properties extension
     */
    static StringResources load(String resFileName)
    {
        // A leading slash makes the path absolute from the JAR root. Example: "strings" becomes
        // "/strings.properties".
        return new StringResources("/" + resFileName + ".properties");
    }

    /**
      Loads the properties file and parses it.

      @param path the path to the properties file from the JAR file that
                  holds it
    */
    private StringResources(String path)
    {
        try
        {
            java.io.InputStream inputstream = getClass().getResourceAsStream(path);
            // The file is always read as UTF-8, whatever the platform default is.
            java.io.InputStreamReader inputstreamreader = new java.io.InputStreamReader(inputstream, "UTF-8");
            StringBuffer stringbuffer = new StringBuffer();
            char chars[] = new char[100];
            int read;
            while((read = inputstreamreader.read(chars, 0, 100)) != -1) 
            {
                String chunk = new String(chars);
                if(read != 100)
                {
                    stringbuffer.append(chunk.substring(0, read));
                    continue;
                }
                stringbuffer.append(chunk);
            }
            inputstream.close();
            parseLines(stringbuffer.toString());
            return;
        }
        catch(java.io.IOException ioexception)
        {
            throw new RuntimeException("Got an IO Exception reading the properties file");
        }
    }

    /**
     * Provide access to a string resource.
     *
     * @param key the property key
     */
    final String getString(String key)
    {
        // Returns null for a key not in the file.
        return (String)table.get(key);
    }

    /**
     * Parses the lines of the properties file adding key-value pairs to
     * the index. A line ending in a backslash is continued on the next line.
     *
     */
    private void parseLines(String text)
    {
        table = new Hashtable();
        String pending = "";
        boolean continued = false;
        int end;
        // Lines split on '\n' only; trim() then removes any trailing '\r'.
        for(int start = 0; start < text.length(); start = end + 1)
        {
            if((end = text.indexOf('\n', start)) == -1)
            {
                end = text.length();
            }
            String line = text.substring(start, end);
            String trimmed = line.trim();
            // A comment line inside a continuation is skipped without ending the continuation.
            if(trimmed.startsWith("#"))
            {
                continue;
            }
            if(continued)
            {
                // The trailing backslash is dropped and the trimmed next line is appended.
                // Example: "a=one \" then "  two" gives "a=one two".
                pending = pending.substring(0, pending.length() - 1) + trimmed;
            }
            else
            {
                pending = trimmed;
            }
            if(trimmed.endsWith("\\"))
            {
                continued = true;
                continue;
            }
            // A continuation still open at the end of the text is never parsed.
            continued = false;
            parseLine(pending);
            pending = "";
        }

    }

    /**
     * Parses a single line assumed to be of the form
     *   <code>key=value</code>
     * Any whitespace at the beginning and end of line is trimmed,
     * as is whitespace on the periphery of the key and value strings.
     *
     *@param line the properties line
     */
    private void parseLine(String line)
    {
        int eq;
        // Lines without '=' are ignored, blank ones included. The key ends at the first '=', so a
        // value may contain '='. A repeated key keeps the last value.
        if((eq = line.indexOf("=")) == -1)
        {
            return;
        }
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1, line.length()).trim();
        int escape;
        // Each two-character backslash-n sequence becomes a real newline. Example: the stored text
        // a\nb becomes "a", a newline, then "b".
        while((escape = value.indexOf("\\n")) != -1)
        {
            value = value.substring(0, escape) + "\n" + value.substring(escape + 2);
        }
        table.put(key, value);
    }


    Hashtable table;
}
