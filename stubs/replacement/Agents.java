/*
 * Part of the replacement server (see ReplacementServer): the ticket agents of each installation,
 * in memory. Requests carry the installation's phone_id and hash; running an agent searches the
 * replacement's own timetable for free seats of the classes it watches, and an agent that found
 * them pushes its id to its device_token through the push stand-in.
 */
package replacement;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Agents {
    static final String HASH_SALT = "<hash-salt>";
    static final DateTimeFormatter DOTTED_MINUTES = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    static final String NO_DATE = "0000-00-00 00:00:00";
    static final List<String> FIELDS = Arrays.asList("from", "from_name", "to", "to_name", "count", "train", "exclude_trains",
            "class_first", "class_second", "class_third", "class_reserved", "class_non_reserved", "is_include_hyundai",
            "device_token", "email", "phone_id");

    /** While a test sets it, the agents server answers 503, as when it is down. */
    public static volatile boolean down;

    private final Rail rail;
    final Map<Integer, Map<String, Object>> byId = new TreeMap<>(Collections.reverseOrder());
    private int nextId = 1;

    Agents(Rail rail) {
        this.rail = rail;
    }

    static String md5Hex(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean signed(String phoneId, String hash) {
        return phoneId != null && md5Hex(HASH_SALT + md5Hex(HASH_SALT + phoneId)).equalsIgnoreCase(String.valueOf(hash));
    }

    synchronized ReplacementServer.Reply handle(String path, Map<String, String> p) {
        if (down) {
            return new ReplacementServer.Reply(503, "text/plain", new byte[0]);
        }
        Map<String, Object> agent = p.containsKey("id") ? byId.get(Integer.valueOf(p.get("id"))) : null;
        String phoneId = path.equals("/agents/info.php") && agent != null ? (String) agent.get("phone_id") : p.get("phone_id");
        if (!signed(phoneId, p.get("hash")) || (agent != null && !agent.get("phone_id").equals(phoneId))) {
            return new ReplacementServer.Reply(403, "text/plain", new byte[0]);
        }
        switch (path) {
            case "/agents/list.php":
                return list(phoneId);
            case "/agents/info.php":
                return agent == null ? new ReplacementServer.Reply(404, "text/plain", new byte[0])
                        : ReplacementServer.Reply.json(new Gson().toJson(agent));
            case "/agents/delete.php":
                if (agent != null) {
                    byId.remove(Integer.valueOf(p.get("id")));
                }
                return list(phoneId);
            case "/agents/update.php":
                if (agent == null) {
                    agent = new LinkedHashMap<>();
                    agent.put("id", String.valueOf(nextId));
                    agent.put("status", 1);
                    agent.put("last_check_seats", 0);
                    agent.put("last_check_date", NO_DATE);
                    byId.put(nextId++, agent);
                }
                for (String field : FIELDS) {
                    agent.put(field, p.getOrDefault(field, ""));
                }
                agent.put("language", p.getOrDefault("lang", ""));
                agent.put("date", seconds(p.get("date")));
                agent.put("date_by", seconds(p.get("date_by")));
                if ("1".equals(p.get("is_run_immediately"))) {
                    run(agent);
                }
                return ReplacementServer.Reply.json(new Gson().toJson(agent));
            default:
                return new ReplacementServer.Reply(404, "text/plain", new byte[0]);
        }
    }

    private ReplacementServer.Reply list(String phoneId) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> agent : byId.values()) {
            if (agent.get("phone_id").equals(phoneId)) {
                mine.add(agent);
            }
        }
        return ReplacementServer.Reply.json(new Gson().toJson(Collections.singletonMap("agents", mine)));
    }

    static String seconds(String minutes) {
        return minutes == null || minutes.isEmpty() ? NO_DATE : minutes + ":00";
    }

    /** Searches the timetable on the agent's date and keeps what it found, as a search answer. */
    private void run(Map<String, Object> agent) {
        LocalDate date = LocalDate.parse(((String) agent.get("date")).substring(0, 10));
        List<String> only = split(agent.get("train")), excluded = split(agent.get("exclude_trains"));
        StringBuilder items = new StringBuilder();
        int seats = 0;
        synchronized (rail) {
            for (int i = 0; Rail.onSale(date) && i < Rail.TIMETABLE.length; i++) {
                String[] t = Rail.TIMETABLE[i];
                if (!t[1].equals(agent.get("from")) || !t[2].equals(agent.get("to"))
                        || (!only.isEmpty() && !only.contains(t[0])) || excluded.contains(t[0])) {
                    continue;
                }
                StringBuilder classes = new StringBuilder();
                for (String[] c : Rail.classes(t)) {
                    String flag = c[0].startsWith("reserved") ? "class_reserved" : "class_" + c[0];
                    if (!"1".equals(agent.get(flag))) {
                        continue;
                    }
                    int free = rail.freeSeats(i, date, c);
                    seats += free;
                    classes.append("<CLASS").append(Rail.attr("name", c[0])).append(Rail.attr("amount", c[1]))
                            .append(Rail.attr("seats", free)).append("/>");
                }
                if (classes.length() > 0) {
                    LocalDateTime departure = date.atTime(LocalTime.parse(t[3]));
                    items.append("<ITEM").append(Rail.attr("number", t[0])).append(Rail.attr("departure_code", t[1]))
                            .append(Rail.attr("arrival_code", t[2])).append(Rail.attr("departure_station_code", t[1]))
                            .append(Rail.attr("arrival_station_code", t[2])).append(Rail.attr("departure", departure.format(DOTTED_MINUTES)))
                            .append(Rail.attr("arrival", departure.plusMinutes(Integer.parseInt(t[4])).format(DOTTED_MINUTES)))
                            .append(Rail.attr("travel_time", t[4])).append(">").append(classes).append("</ITEM>");
                }
            }
        }
        // An agent that found its tickets is done (0) and its device gets a push; one that did
        // not keeps searching (1).
        boolean found = seats >= Integer.parseInt(String.valueOf(agent.get("count")));
        agent.put("status", found ? 0 : 1);
        if (found && !"".equals(agent.get("device_token"))) {
            GoogleCloudMessaging.send((String) agent.get("device_token"), Collections.singletonMap("agent_id", (String) agent.get("id")));
        }
        agent.put("last_check_seats", seats);
        agent.put("last_check_date", LocalDateTime.now(Rail.KYIV).format(Rail.ISO));
        agent.put("last_check_xml", "<RESULTS><SESSION id=\"\"/><ITEMS>" + items + "</ITEMS></RESULTS>");
    }

    private static List<String> split(Object list) {
        return list == null || list.toString().isEmpty() ? Collections.emptyList() : Arrays.asList(list.toString().split(","));
    }
}
