package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CGroupDetectorTest {

    private static final String ID = "4f1c2a3b5d6e7f8091a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f708";
    private static final String OTHER_ID = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";

    @Test
    void v1IdEndsTheCGroupPath() {
        CGroupV1Detector detector = new CGroupV1Detector(ADLoggerFactory.getLogger(getClass()));
        assertEquals(ID, detector.containerIdFromLine("12:memory:/docker/" + ID));
        assertEquals(ID, detector.containerIdFromLine("11:pids:/kubepods/besteffort/pod5c0a9e7e-1b2c-4d5e-8f90-123456789abc/" + ID));
        assertEquals(ID, detector.containerIdFromLine("1:name=systemd:/kubepods.slice/kubepods-besteffort.slice/"
                + "kubepods-besteffort-pod5c0a9e7e.slice/cri-containerd-" + ID + ".scope"));
        assertNull(detector.containerIdFromLine("4:memory:/process_api/b0133d38bdc0924b232ac9ae5e7cae47"));
        assertNull(detector.containerIdFromLine("0::/"));
    }

    @Test
    void v2IdFromTheRuntimesContainerFolderInMountinfo() {
        CGroupV2Detector detector = new CGroupV2Detector(ADLoggerFactory.getLogger(getClass()));
        assertEquals(ID, detector.containerIdFromLine("612 600 254:1 /var/lib/docker/containers/" + ID
                + "/hostname /etc/hostname rw,relatime - ext4 /dev/vda1 rw"));
        assertEquals(ID, detector.containerIdFromLine("701 690 0:52 /var/lib/containers/storage/overlay-containers/" + ID
                + "/userdata/hostname /etc/hostname rw - tmpfs tmpfs rw"));
        assertEquals(ID, detector.containerIdFromLine("805 790 0:30 /system.slice/docker-" + ID
                + ".scope /sys/fs/cgroup ro,nosuid - cgroup2 cgroup2 rw"));
        assertNull(detector.containerIdFromLine("640 630 254:1 /var/lib/containerd/io.containerd.grpc.v1.cri/sandboxes/" + OTHER_ID
                + "/hostname /etc/hostname rw - ext4 /dev/vda1 rw"), "a pod sandbox is not the container");
        assertNull(detector.containerIdFromLine("28 1 254:0 / / rw,relatime - ext4 /dev/vda rw"));
    }
}
