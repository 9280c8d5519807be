/*
 * Covers the way a topic is picked for a new issue: IssuePicker lists the site's groups,
 * TopicPicker lists a group's topics or a search's matches, and a tapped topic opens NewIssue.
 * Harness.next builds whichever activity the previous one started, so each step reads the same
 * start chain a user would follow. Once chosen, a topic shows up as a menu item on IssuePicker
 * that sets the topic and goes straight to NewIssue. A topic already set makes IssuePicker open
 * its group at once, and a site without groups makes IssuePicker finish and hand over to the topic
 * list.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking the issue's topic through its group, from the recent topics, or by a search. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {
    @Test
    public void newButtonGroupTopicThenRecentTopicFromMenu() throws Exception {
        MainGORequest main = Harness.home(Harness.HARLOW);
        Harness.tapIcon(main, "Report a Problem");
        IssuePicker groups = Harness.next(IssuePicker.class).get();
        ListView list = groups.findViewById(R.id.list);
        assertEquals(Arrays.asList("Streets & Sidewalks", "Parks & Trees", "Other"), Harness.rows(list));
        Harness.tapRow(list, "Parks & Trees");

        TopicPicker topics = Harness.next(TopicPicker.class).get();
        ListView topicList = topics.findViewById(R.id.list);
        // Sets are compared, so the order of the topics is not checked.
        assertEquals(new HashSet<>(Arrays.asList("Fallen Tree", "Park Maintenance")), new HashSet<>(Harness.rows(topicList)));
        Harness.tapRow(topicList, "Fallen Tree");
        NewIssue issue = Harness.next(NewIssue.class).get();
        assertEquals("Fallen Tree", ((Button) issue.findViewById(R.id.issueButton)).getText().toString());

        Harness.tapIcon(main, "Report a Problem");
        // Starting a new report clears the topic chosen for the previous one.
        assertEquals("", Harness.app().getTopic());
        groups = Harness.next(IssuePicker.class).get();
        // "Fallen Tree" was picked once, so IssuePicker now offers it as a menu item.
        assertTrue(groups.onOptionsItemSelected(Harness.menuItem(groups, "Fallen Tree")));
        Intent in = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(NewIssue.class.getName(), in.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, in.getFlags());
        assertEquals("Fallen Tree", Harness.app().getTopic());
    }

    @Test
    public void chosenTopicReopensItsGroupAndASiteWithoutGroupsListsItsTopics() throws Exception {
        Harness.home(Harness.HARLOW);
        Harness.app().setTopic("Park Maintenance");
        IssuePicker groups = Robolectric.buildActivity(IssuePicker.class).setup().get();
        Intent in = shadowOf(Harness.app()).getNextStartedActivity();
        assertEquals(TopicPicker.class.getName(), in.getComponent().getClassName());
        // Group index 1 is "Parks & Trees", the second of the three groups; the default of -1
        // makes a missing extra fail.
        assertEquals(1, in.getIntExtra("group", -1));
        // The group list is still filled behind the topic list that was started.
        assertEquals(3, ((ListView) groups.findViewById(R.id.list)).getCount());

        Harness.site("elmridge");
        groups = Robolectric.buildActivity(IssuePicker.class).setup().get();
        // Elm Ridge has no groups, so IssuePicker finishes at once and hands over to TopicPicker.
        assertTrue(groups.isFinishing());
        ListView list = Harness.next(TopicPicker.class).get().findViewById(R.id.list);
        assertEquals(new HashSet<>(Arrays.asList("Pothole", "Graffiti", "Missed Trash Pickup", "Other")),
                new HashSet<>(Harness.rows(list)));
    }

    @Test
    public void searchListsTheServersMatchesAndOpensNewIssue() throws Exception {
        Harness.home(Harness.HARLOW);
        // What IssuePicker's SearchView sends (Robolectric's SearchManager has no searchable info to send it)
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tall grass");
        ListView list = Robolectric.buildActivity(TopicPicker.class, search).setup().get().findViewById(R.id.list);
        // The matches come from the server asynchronously, so the list is polled until it holds
        // the single expected topic.
        Harness.waitFor(() -> Harness.rows(list).equals(Collections.singletonList("Code Violation")));
        Harness.tapRow(list, "Code Violation");
        Harness.next(NewIssue.class);
        assertEquals("Code Violation", Harness.app().getTopic());
    }
}
