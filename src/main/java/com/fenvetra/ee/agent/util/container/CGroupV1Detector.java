package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * cgroup v1: each line of /proc/self/cgroup is "hierarchy-id:controllers:path", and inside a
 * container the path ends with the container, e.g. /docker/&lt;id&gt; or
 * /kubepods.slice/.../cri-containerd-&lt;id&gt;.scope.
 */
public class CGroupV1Detector extends AbstractCGroupDetector {

    private static final String CGROUP_FILE = "/proc/self/cgroup";

    public CGroupV1Detector(IADLogger logger) {
        super(logger);
    }

    @Override
    protected String getCGroupFileName() {
        return CGROUP_FILE;
    }

    @Override
    protected String containerIdFromLine(String line) {
        String[] fields = line.split(":", 3);
        if (fields.length < 3) {
            return null;
        }
        String path = fields[2];
        return containerIdOfSegment(path.substring(path.lastIndexOf('/') + 1));
    }
}
