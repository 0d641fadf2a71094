package com.rallerio.android.firestorm.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * The start: the backend stand-in and the app from Intro under Robolectric, then one action a
 * line from standard input (see README). Run by ./start, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * main starts the backend for the app type given as the first argument, newsstand by default,
     * and then runs run through JUnit. run starts the app from Intro and passes each line read
     * from standard input to AppHost as one action until quit or end of input. Everything the host
     * reports is printed to standard output.
     */
    public static void main(String[] args) {
        String appType = args.length > 0 ? args[0] : "newsstand";
        BackendServer.start(0, appType);
        // Running through JUnitCore lets RobolectricTestRunner set up the Android environment,
        // which a plain main does not have.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        // Ending through quit or end of input gives exit status 0; a thrown exception fails the
        // test and gives 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(System.out);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Printed only once the first screen has had its steps, so a driver can wait for it before
        // sending actions.
        System.out.println("ready");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with "#" are skipped, so scripts can carry comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits into at most three words, so w[2] keeps its spaces: "text title Hello world"
            // calls text("title", "Hello world"). arg is everything after the first space.
            String[] w = line.split(" ", 3);
            String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
            switch (w[0]) {
                case "js": host.js(arg); break;
                case "back": host.back(); break;
                case "button": host.button(arg); break;
                case "tap": host.tap(arg, false); break;
                case "longtap": host.tap(arg, true); break;
                case "text": host.text(w[1], w.length > 2 ? w[2] : ""); break;
                case "set": host.set(w[1], w.length > 2 ? w[2] : ""); break;
                case "pref": host.pref(arg); break;
                case "push": {
                    JSONObject m = new JSONObject(arg);
                    // The argument is JSON: {"id":"m1","body":"hi"} sends from "push" with no
                    // link.
                    host.push(m.optString("from", "push"), m.optString("id"), m.optString("body"), m.has("link") ? m.getString("link") : null);
                    break;
                }
                case "addaccount": host.addAccount(); break;
                case "online": host.online(true); break;
                case "offline": host.online(false); break;
                // A value that is not a number throws, which ends run as a failure.
                case "wait": host.waitMs(Long.parseLong(arg)); break;
                case "kill": host.kill(); break;
                // Splits on spaces and '=', so "start a=1 b=2" passes the pairs a,1 and b,2.
                case "start": host.start(arg.isEmpty() ? new String[0] : arg.split("[ =]")); break;
                case "quit": return;
                default: System.out.println("unknown action: " + w[0]);
            }
        }
    }
}
