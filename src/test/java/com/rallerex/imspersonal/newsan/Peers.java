package com.rallerex.imspersonal.newsan;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;

/**
 * Other devices of the network, as a JUnit rule: Debian's gmediarender and minidlna started in
 * .ci/test's peer namespace (UPNP_PEER_NETNS, interface v0), so that they answer from an address
 * of their own; each is stopped after the test.
 */
public class Peers extends ExternalResource {

    /** Ports in the peer namespace: each peer of the run takes the next (.ci/test's own use 49494 and 8200). */
    private static final AtomicInteger port = new AtomicInteger(49600);
    private final List<Process> processes = new ArrayList<>();

    /** A renderer playing in real time; its UDN is new for each one. */
    public Process renderer(String name) throws Exception {
        return start("gmediarender", "-I", "v0", "-p", String.valueOf(port.getAndIncrement()), "-f", name,
                "-u", name.replace(' ', '-') + System.nanoTime(),
                "--gstout-audiopipe=fakesink sync=true", "--gstout-videosink=fakesink sync=true");
    }

    /** A media server of this name on minidlna's media_dir (e.g. "A,/path"), its files kept in folder; returns its port. */
    public int mediaServer(String name, String mediaDir, File folder) throws Exception {
        int at = port.getAndIncrement();
        File conf = new File(folder, "minidlna.conf");
        File db = new File(folder, "db");
        db.mkdirs();
        Files.write(conf.toPath(), ("media_dir=" + mediaDir + "\nnetwork_interface=v0\nport=" + at + "\ndb_dir=" + db
                + "\nlog_dir=" + folder + "\nfriendly_name=" + name + "\ninotify=no\n").getBytes("UTF-8"));
        start("minidlnad", "-S", "-R", "-f", conf.getPath(), "-P", new File(folder, "pid").getPath());
        return at;
    }

    private Process start(String... command) throws Exception {
        String ns = System.getenv("UPNP_PEER_NETNS");
        assertNotNull("UPNP_PEER_NETNS: run the tests with .ci/test, which makes the peer namespace", ns);
        List<String> line = new ArrayList<>(Arrays.asList("ip", "netns", "exec", ns));
        line.addAll(Arrays.asList(command));
        Process p = new ProcessBuilder(line).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        processes.add(p);
        return p;
    }

    @Override
    protected void after() {
        for (Process p : processes) {
            p.destroy();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
