package com.ralvivex.b2come;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start example, no test: starts the app from its launcher entry with Robolectric as the host,
 * agrees to the consent dialog, then sends each line of the calls file (system property calls,
 * default calls.txt) as the page would: "TYPE JSON", or "TYPE" for a call without data. ${server}
 * in a line stands for the stand-in server's address. A line "push {"title":..,"body":..}" is a
 * push message arriving instead, whose notification the user then taps. After each step it prints
 * what the app did.
 *   mvn -q test -Dtest=AppRun -Dcalls=calls.txt
 */
public class AppRun extends Host {
    @Test
    public void run() throws Exception {
        install("com.kakao.talk", Intent.ACTION_MAIN);
        launch();
        print("start");
        tap(AGREE);
        print("agree");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            String data = call.length > 1 ? call[1].replace("${server}", server.url()) : null;
            if (call[0].equals("push")) {
                JSONObject message = new JSONObject(data);
                push(message.getString("title"), message.getString("body"));
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
                print(line);
                n.contentIntent.send();
            } else {
                call(Integer.parseInt(call[0]), data);
            }
            print(line);
        }
        server.stop();
        server = null;
    }

    private void print(String step) {
        System.out.println("> " + step);
        for (String line : out()) {
            System.out.println(line);
        }
    }
}
