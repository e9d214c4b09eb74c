package com.altevel.agent;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AgentDataTest {
    static final long NOW = java.time.Instant.parse("2026-12-16T12:00:00Z").toEpochMilli();

    static JSONObject lead(String id, String name, String stage, String created, String dnc, String... dues) throws Exception {
        JSONArray tasks = new JSONArray();
        for (String due : dues) tasks.put(new JSONObject().put("id", id + due).put("due", due));
        return new JSONObject().put("id", id).put("name", name).put("stage_id", stage).put("created", created)
            .put("dnc_at", dnc == null ? JSONObject.NULL : dnc).put("tasks", tasks);
    }

    static List<String> ids(List<JSONObject> leads) {
        List<String> ids = new ArrayList<>(); for (JSONObject lead : leads) ids.add(lead.optString("id")); return ids;
    }

    final List<JSONObject> leads;

    public AgentDataTest() throws Exception {
        leads = Arrays.asList(
            lead("a", "zoe", "new", "2026-01-01", null, "2026-12-20T10:00:00Z"),
            lead("b", "Adam", "won", "2026-03-01", null, "2026-12-10T10:00:00Z", "2026-12-30T10:00:00Z"),
            lead("c", "Mia", "new", "2026-02-01", "2026-05-01", "2026-12-01T10:00:00Z"),
            lead("d", "Bea", "new", "2026-04-01", ""));
    }

    @Test public void filtersByStageTextAndQuickFilterKeepingDoNotCallOutOfTaskViews() {
        assertEquals(Arrays.asList("a", "c", "d"), ids(AgentData.filter(leads, "", "new", "All", "Name", NOW)).stream().sorted().toList());
        assertEquals(Arrays.asList("b"), ids(AgentData.filter(leads, " ADA ", "", "All", "Name", NOW)));
        assertEquals(Arrays.asList("b", "a"), ids(AgentData.filter(leads, "", "", "With tasks", "Next task", NOW)));
        assertEquals(Arrays.asList("b"), ids(AgentData.filter(leads, "", "", "Overdue", "Next task", NOW)));
    }

    @Test public void sortsByNextTaskNameOrNewest() {
        List<String> next = ids(AgentData.filter(leads, "", "", "All", "Next task", NOW));
        assertEquals(Arrays.asList("b", "a"), next.subList(0, 2));
        assertEquals(Arrays.asList("b", "d", "c", "a"), ids(AgentData.filter(leads, "", "", "All", "Name", NOW)));
        assertEquals(Arrays.asList("d", "b", "c", "a"), ids(AgentData.filter(leads, "", "", "All", "Newest", NOW)));
    }

    @Test public void bucketsTasksAndPairsOnlyCallableLeads() throws Exception {
        assertEquals("Overdue", AgentData.taskBucket("2026-12-16T11:00:00Z", NOW));
        assertEquals("Today", AgentData.taskBucket(java.time.Instant.ofEpochMilli(NOW + 60000).toString(), NOW));
        assertEquals("Upcoming", AgentData.taskBucket("2026-12-30T10:00:00Z", NOW));
        assertEquals("Upcoming", AgentData.taskBucket("not a date", NOW));
        List<JSONObject[]> pairs = AgentData.pairs(leads, "tasks");
        assertEquals(3, pairs.size());
        assertEquals("b", pairs.get(0)[1].getString("id"));
        assertEquals("Unassigned stage", AgentData.stageName(leads.get(0), new JSONArray().put(new JSONObject().put("id", "won").put("name", "Won"))));
        assertEquals("Time not set", AgentData.date(""));
    }
}
