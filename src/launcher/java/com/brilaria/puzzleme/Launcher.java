package com.brilaria.puzzleme;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import example.servers.StubServers;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the app under Robolectric as a phone's launcher would. Arguments are the
 * launch extras as key=value (set, id, playId, puzzleType) or link=URL for link data. Then each
 * line of standard input is a bridge call or a host event, a name and a JSON array of arguments:
 * platformAcceptPrivacyTOS ["{\"gameplay-data\":true,\"ga\":true}"], back, pause, resume,
 * refresh, result [requestCode, resultCode, {extras} or null], date [year, month], link ["url"],
 * alarm, boot, launch [words as the start's arguments]. What the app does after each is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        StubServers.start();

        Host host = Host.launch(System.getProperty("launcher.args", "").split("\n"));
        print(host);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
            System.out.println("> " + line);
            try {
                host.run(name, args);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            print(host);
        }
    }

    private static void print(Host host) {
        for (String reportLine : host.report()) {
            System.out.println(reportLine);
        }
        System.out.flush();
    }
}
