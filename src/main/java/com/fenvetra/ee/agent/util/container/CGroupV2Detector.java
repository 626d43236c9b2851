package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * cgroup v2: /proc/self/cgroup is only "0::/" inside the container's cgroup namespace, so the id
 * is taken from the roots of the mounts in /proc/self/mountinfo: the files the runtime mounts from
 * its containers folder (/var/lib/docker/containers/&lt;id&gt;/hostname,
 * .../overlay-containers/&lt;id&gt;/userdata/hostname) or a cgroup scope of the container. A pod
 * sandbox's folder (.../sandboxes/&lt;id&gt;/) is not the container's.
 */
public class CGroupV2Detector extends AbstractCGroupDetector {

    private static final String MOUNTINFO_FILE = "/proc/self/mountinfo";
    private static final int ROOT_FIELD = 3;

    public CGroupV2Detector(IADLogger logger) {
        super(logger);
    }

    @Override
    protected String getCGroupFileName() {
        return MOUNTINFO_FILE;
    }

    @Override
    protected String containerIdFromLine(String line) {
        String[] fields = line.split(" ");
        if (fields.length <= ROOT_FIELD) {
            return null;
        }
        String[] segments = fields[ROOT_FIELD].split("/");
        for (int i = 1; i < segments.length; i++) {
            String previous = segments[i - 1];
            if (previous.equals("containers") || previous.equals("overlay-containers")) {
                if (segments[i].matches("[0-9a-f]{64}")) {
                    return segments[i];
                }
            } else if (segments[i].endsWith(".scope")) {
                String id = containerIdOfSegment(segments[i]);
                if (id != null) {
                    return id;
                }
            }
        }
        return null;
    }
}
