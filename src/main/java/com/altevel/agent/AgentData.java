/*
 * Static helpers that turn lead JSON into what the screens show. Timestamps are parsed to epoch
 * milliseconds, and any value that fails to parse becomes Long.MAX_VALUE. That value then serves
 * as "not set" for date labels, today checks and task buckets, and it makes such items sort last.
 * Leads flagged by dnc_at are dropped from task and event pairs and from the task-based quick
 * filters. The helpers only read the JSON and build new lists.
 */
package com.altevel.agent;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AgentData
{
    /**
     * Instant.parse needs an ISO-8601 instant. Any failure, including the empty string optString
     * returns for a missing key, yields the Long.MAX_VALUE sentinel.
     */
    static long time(String value)
    {
        try { return Instant.parse(value).toEpochMilli(); }
        catch (Exception ignored) { return Long.MAX_VALUE; }
    }

    static String date(String value)
    {
        long epoch = time(value);
        if (epoch == Long.MAX_VALUE) return "Time not set";
        // Formats in the device's default zone, so the same stored instant can read differently on
        // devices in other zones.
        return DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm").withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(epoch));
    }

    static boolean today(String value, long now)
    {
        long epoch = time(value);
        // Compares calendar dates in the device zone, not a 24-hour window, so a time just before
        // midnight and one just after fall on different days.
        return epoch != Long.MAX_VALUE && Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalDate()
            .equals(Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate());
    }

    static String taskBucket(String due, long now)
    {
        long epoch = time(due);
        // Overdue is tested first, so a time earlier today is "Overdue", not "Today". An unset due
        // maps to Long.MAX_VALUE, which is never below now and never today, so it lands in
        // "Upcoming".
        return epoch < now ? "Overdue" : today(due, now) ? "Today" : "Upcoming";
    }

    static boolean dnc(JSONObject lead)
    {
        // Both a JSON null and an empty string count as not flagged.
        return !lead.isNull("dnc_at") && !lead.optString("dnc_at").isEmpty();
    }

    static JSONObject nextTask(JSONObject lead)
    {
        JSONArray values = lead.optJSONArray("tasks");
        JSONObject selected = null;
        if (values != null) for (int i = 0; i < values.length(); i++)
        {
            JSONObject task = values.optJSONObject(i);
            // The strict less-than keeps the earlier-listed task when due times tie, and a task
            // with an unset due wins only if no task has a parseable one.
            if (task != null && (selected == null || time(task.optString("due")) < time(selected.optString("due")))) selected = task;
        }
        return selected;
    }

    static List<JSONObject[]> pairs(List<JSONObject> leads, String property)
    {
        List<JSONObject[]> values = new ArrayList<>();
        for (JSONObject lead : leads)
        {
            if (dnc(lead)) continue;
            JSONArray items = lead.optJSONArray(property);
            if (items != null) for (int i = 0; i < items.length(); i++)
                if (items.optJSONObject(i) != null) values.add(new JSONObject[] { items.optJSONObject(i), lead });
        }
        String key = property.equals("tasks") ? "due" : "start_time";
        // List.sort is stable, so items with equal or unset times keep lead order, and unset times
        // sort last. Any property other than "tasks" is ordered by start_time.
        values.sort(Comparator.comparingLong(value -> time(value[0].optString(key))));
        return values;
    }

    static List<JSONObject> filter(List<JSONObject> leads, String query, String stage, String quick, String sort, long now)
    {
        List<JSONObject> values = new ArrayList<>();
        // An empty or blank query matches every lead, because contains("") is always true.
        String term = query.trim().toLowerCase(Locale.ROOT);
        for (JSONObject lead : leads)
        {
            // An empty stage means all stages.
            if (!stage.isEmpty() && !stage.equals(lead.optString("stage_id"))) continue;
            String text = (lead.optString("name") + " " + lead.optString("phone") + " " + lead.optString("email")).toLowerCase(Locale.ROOT);
            if (!text.contains(term)) continue;
            JSONObject task = nextTask(lead);
            if (quick.equals("With tasks") && (task == null || dnc(lead))) continue;
            // A lead whose next task is due exactly now is not counted as overdue.
            if (quick.equals("Overdue") && (dnc(lead) || task == null || time(task.optString("due")) >= now)) continue;
            values.add(lead);
        }
        // "Newest" compares created strings in reverse text order, which is chronological only
        // when they share one format. Any other sort value orders by next task due, with taskless
        // or flagged leads last.
        values.sort(sort.equals("Name") ? Comparator.comparing(lead -> lead.optString("name").toLowerCase(Locale.ROOT))
            : sort.equals("Newest") ? (a, b) -> b.optString("created").compareTo(a.optString("created"))
            : Comparator.comparingLong(lead -> { JSONObject task = nextTask(lead); return task == null || dnc(lead) ? Long.MAX_VALUE : time(task.optString("due")); }));
        return values;
    }

    static String stageName(JSONObject lead, JSONArray stages)
    {
        if (stages != null) for (int i = 0; i < stages.length(); i++)
            if (stages.optJSONObject(i) != null && stages.optJSONObject(i).optString("id").equals(lead.optString("stage_id")))
                return stages.optJSONObject(i).optString("name");
        // Also returned when stages is null or no stage id matches.
        return "Unassigned stage";
    }
}
