/*
 * Part of the stand-ins: reads a seed data file beside a stand-in, one record a line, fields
 * split by '|', '#' starting a comment line.
 */
package common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Records {

    private Records() {
    }

    public static List<String[]> read(Class<?> owner, String name) {
        List<String[]> records = new ArrayList<String[]>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                owner.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    records.add(line.split("\\|", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return records;
    }
}
