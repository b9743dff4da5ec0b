package zero.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import zero.core.config.ConfigLoader;

/**
 * Builds application folders that list this repository as their kernel dependency, by a relative
 * path, as an application does.
 */
public class TestApps
{
    public static Path write (Path file, String text) throws IOException
    {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An application "shop" whose own config/zero.config holds appConfig (none when null).
     */
    public static File app (Path dir, String appConfig) throws IOException
    {
        Path kernel = dir.toRealPath().relativize(Paths.get("").toRealPath());
        write(dir.resolve(".zero/private/resolved.properties"),
            "dependencies=shop,zero.core\nzero.core=" + kernel.toString().replace('\\', '/') + "\n");
        if (appConfig != null)
            write(dir.resolve("config/zero.config"), appConfig);
        return dir.toFile();
    }

    public static File start (Path dir, String appConfig) throws IOException
    {
        File app = app(dir, appConfig);
        ConfigLoader.initialize(app.getPath());
        return app;
    }
}
