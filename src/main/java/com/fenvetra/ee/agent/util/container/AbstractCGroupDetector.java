package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Finds the container id in one of the process's cgroup files. A subclass names the file and
 * reads one line of it; the first line that yields an id wins.
 */
public abstract class AbstractCGroupDetector {

    protected final IADLogger logger;

    protected AbstractCGroupDetector(IADLogger logger) {
        this.logger = logger;
    }

    /**
     * @return the 64-hex container id, or null when the file is missing or names none
     */
    public String discoverContainerId() {
        String fileName = getCGroupFileName();
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String id = containerIdFromLine(line);
                if (id != null) {
                    logger.info("Container id " + id + " found in " + fileName);
                    return id;
                }
            }
        } catch (IOException e) {
            logger.info("Cannot read " + fileName + " : " + e.getMessage());
            return null;
        }
        logger.info("No container id in " + fileName);
        return null;
    }

    protected abstract String getCGroupFileName();

    /**
     * @return the container id that this line of the file names, or null
     */
    protected abstract String containerIdFromLine(String line);

    /**
     * A path segment names a container when it is the 64-hex id itself or a systemd scope such as
     * docker-&lt;id&gt;.scope or cri-containerd-&lt;id&gt;.scope.
     */
    protected static String containerIdOfSegment(String segment) {
        if (segment.endsWith(".scope")) {
            segment = segment.substring(segment.lastIndexOf('-') + 1, segment.length() - ".scope".length());
        }
        return segment.matches("[0-9a-f]{64}") ? segment : null;
    }
}
