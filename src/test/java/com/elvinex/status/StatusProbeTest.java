/*
 * Tests the StatusProbe plug-in end to end against a local HTTP server that answers every request
 * with the current value of body, so each test picks the service reply by assigning body before
 * dispatching a command. start points the plug-in at that server through the statusprobe.api
 * property, then builds the stub Server, which enables the plug-in in a fresh temporary plugins
 * folder. Every message the plug-in prints lands in out as "sender [colour] text", and run reads
 * back a fixed number of those lines.
 */
package com.elvinex.status;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.concurrent.*;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class StatusProbeTest {
    @TempDir
    File plugins;
    private final BlockingQueue<String> out = new LinkedBlockingQueue<>();
    /**
     * Default reply is a refusal, which tests that never set body get, such as the first player
     * check in the cooldown test.
     */
    private volatile String body = "{ok:false,reason:dns}";
    private HttpServer service;
    private Server server;
    private Path config;

    @BeforeEach
    void start() throws Exception {
        service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        service.createContext("/", exchange -> {
            // A length of 0 makes the JDK server send the body chunked, so a body of any length
            // works without measuring it first.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        service.start();
        // Port 0 picked a free port, so the URL is rebuilt for each test, and it is set before the
        // Server below enables the plug-in.
        System.setProperty("statusprobe.api", "http://localhost:" + service.getAddress().getPort() + "/?adresse=");
        server = new Server(plugins, out::add);
        config = plugins.toPath().resolve("StatusProbe/config.yml");
    }

    /**
     * Waits up to five seconds for each expected line; a line that never comes adds the text null,
     * so a comparison fails instead of hanging.
     */
    private String run(CommandSender sender, String line, int lines) throws InterruptedException {
        server.dispatch(sender, line);
        String printed = "";
        for (int i = 0; i < lines; i++) {
            printed += out.poll(5, TimeUnit.SECONDS) + "\n";
        }
        return printed;
    }

    @Test
    void enableWritesTheDefaultConfigAndKeepsAnEditedOne() throws Exception {
        // start already enabled the plug-in once, which wrote this default, and enabling it again
        // over the same folder must keep the edit.
        assertEquals("address: \"\"\n", Files.readString(config));
        Files.writeString(config, "address: a.example\n");
        new Server(plugins, out::add);
        assertEquals("address: a.example\n", Files.readString(config));
    }

    @Test
    void checkShowsTheAnswerOrWhyNot() throws Exception {
        // The \\n is a JSON escape, so the MOTD holds One, a blank line and Two; only the two
        // non-blank parts are expected, with the host lowercased.
        body = "{ok:true,online:true,players:3,max:20,version:'Requires MC 1.21',motdText:'One\\n \\r\\nTwo'}";
        assertEquals("""
                console [gray] Checking a.example:25566 from outside...
                console [green] a.example:25566 is reachable from outside.
                console [white] Players: 3 / 20
                console [white] Version: MC 1.21
                console [white] MOTD: One
                console [white] MOTD: Two
                """, run(server.console, "mcstatus A.example:25566", 6));
        String down = "[red] The status service could not be reached.";
        // Pairs of a service reply and text expected within two printed lines; an unknown reason
        // and an unparsable body both give the down message.
        String[] cases = {"{ok:false,reason:blocked}", "private", "{reason:port}", "Only ports", "{ok:false,reason:x}", down,
            "{ok:true,online:true,version:null}", "[green]", "<p>", down, "{ok:true}", "NOT reachable"};
        for (int i = 0; i < cases.length; i += 2) {
            body = cases[i];
            assertTrue(run(server.console, "mcstatus a", 2).contains(cases[i + 1]), body);
        }
        service.stop(0);
        // The hint after "NOT reachable" may come after "Checking".
        assertTrue(run(server.console, "mcstatus a", 3).contains(down));
    }

    @Test
    void bareCommandChecksTheConfigAddressAsItIsNow() throws Exception {
        assertTrue(run(server.console, "mcstatus", 1).contains("[yellow] Use /mcstatus"));
        Files.writeString(config, "address: A.example\n");
        assertTrue(run(server.console, "mcstatus", 1).contains("Checking a.example from"));
    }

    @Test
    void wrongInputGetsTheUsageOrARejectionAndStartsNoCooldown() throws Exception {
        // Two arguments make onCommand return false, so the stub prints the usage line from
        // plugin.yml.
        assertEquals("console [white] /mcstatus [address]\n", run(server.console, "mcstatus a b", 1));
        assertEquals("Player [red] That is not a valid server address.\n", run(server.player, "mcstatus a_b", 1));
        assertTrue(run(server.player, "mcstatus a", 1).contains("Checking"));
    }

    @Test
    void playersWaitBetweenChecksAndLateRepliesAreDropped() throws Exception {
        assertTrue(run(server.player, "mcstatus a", 2).contains("Player [red]"));
        assertTrue(run(server.player, "mcstatus a", 1).contains("[yellow] Please wait"));
        run(server.console, "mcstatus a", 2);
        // After disabling, a check still prints Checking, but its reply must be dropped, so
        // nothing else arrives within a second.
        server.plugin.setEnabled(false);
        assertTrue(run(server.console, "mcstatus a", 1).contains("Checking"));
        assertNull(out.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void cleanKeepsValidAddressesAndRefusesTheRest() {
        // Spaces are trimmed, the host is lowercased and port 65535 is kept, while null, a leading
        // hyphen, port 0 and ports above 65535 give an empty string.
        assertEquals("a.example:65535", Address.clean(" A.example:65535 "));
        for (String bad : new String[] {null, "-a", "a:0", "a:99999"}) {
            assertEquals("", Address.clean(bad), bad);
        }
    }
}
