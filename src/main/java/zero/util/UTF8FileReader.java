package zero.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * A Reader over a file in UTF-8. A missing file is a FileNotFoundException.
 */
public class UTF8FileReader extends InputStreamReader
{
    public UTF8FileReader (String fileName) throws FileNotFoundException
    {
        this(new File(fileName));
    }


    public UTF8FileReader (File file) throws FileNotFoundException
    {
        super(new FileInputStream(file), StandardCharsets.UTF_8);
    }
}
