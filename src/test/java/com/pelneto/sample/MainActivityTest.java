/*
 * Drives MainActivity under Robolectric against the local servers of StandIns. setUp starts them
 * and lists this app at 4.1 before creating the activity, so the update check at start already
 * sees that listing. The expected lesson lines come from the same data file those servers read, in
 * the "id. name (author)" form that showLessons writes, so each test compares the whole result
 * text. Results show up some time after a click, so every read goes through shown, and click
 * blanks the result first so that polling can tell a new answer from an old one.
 */
package com.pelneto.sample;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;

/**
 * Runs the app's screen with the stand-ins up: one test a job, then the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LINK = "https://www.linguee.com/english-german/search?source=german&query=";
    private MainActivity activity;
    /** Each lesson of the stand-in's data as the screen shows it, in id order. */
    private List<String> lessons;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        StandIns.list(BuildConfig.APPLICATION_ID, "4.1");
        activity = Robolectric.setupActivity(MainActivity.class);
        // Columns 0 to 2 of each row are the id, name and author, in the order the screen prints
        // them.
        lessons = StandIns.read("stubs/lessons.tsv").stream()
                .map(lesson -> lesson[0] + ". " + lesson[1] + " (" + lesson[2] + ")").collect(Collectors.toList());
    }

    /** Lets the tasks run until the view shows something. */
    private String shown(int view) throws InterruptedException {
        TextView text = activity.findViewById(view);
        // Polls up to 1000 rounds of 10 ms, about ten seconds, and stops at the first non-empty
        // text. On timeout it returns the empty text, so the assertion fails rather than hanging.
        for (int i = 0; i < 1000 && text.length() == 0; i++) {
            Thread.sleep(10);
            // Runs the callbacks queued on the paused main looper; without this they would never
            // reach the view.
            shadowOf(getMainLooper()).idle();
        }
        return text.getText().toString();
    }

    private String click(int button, String input) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.input)).setText(input);
        ((TextView) activity.findViewById(R.id.result)).setText("");
        activity.findViewById(button).performClick();
        return shown(R.id.result);
    }

    private static String lines(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    public void startShowsUpdateNoticeAndLessonCount() throws Exception {
        assertEquals("A newer version is listed", shown(R.id.update));
        assertEquals("Lessons: " + lessons.size(), shown(R.id.count));
    }

    @Test
    public void countReplyWithoutResultShowsNoLessons() throws Exception {
        // Waits for the first activity's count so its request has been served before the empty
        // reply is queued. answerEmpty holds only for the next call of that method, and that call
        // comes from the second activity.
        shown(R.id.count);
        StandIns.answerEmpty(BuildConfig.GET_COUNT_ENGLISH_LESSON);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Lessons: 0", shown(R.id.count));
    }

    @Test
    public void newLessonsAreNewestFirstFromTheIndex() throws Exception {
        List<String> newest = new ArrayList<>(lessons);
        Collections.reverse(newest);
        // The service sorts by id, newest first, skips "index" lessons and returns at most ten.
        // With the list reversed, index 2 gives subList(2, 12).
        assertEquals(lines(newest.subList(2, 12)), click(R.id.new_lessons, "2"));
    }

    @Test
    public void onlyAPageWithAnotherAfterItIsMarked() throws Exception {
        // Page 1 holds lessons 0 to 9 and gets the mark because more than ten exist. Page 2 holds
        // exactly lessons 10 and 11 with no mark, so the data must hold exactly twelve lessons.
        assertEquals(lines(lessons.subList(0, 10)) + "\nMore on the next page", click(R.id.page, "1"));
        assertEquals(lines(lessons.subList(10, 12)), click(R.id.page, "2"));
    }

    @Test
    public void searchListsEveryLessonHoldingTheText() throws Exception {
        // The search matches name or content regardless of case. Only the third and ninth lessons
        // may hold the text, and they are listed in file order.
        assertEquals(lines(Arrays.asList(lessons.get(2), lessons.get(8))), click(R.id.search, "bahnhof"));
    }

    @Test
    public void shuffleListsTenOfTheLessons() throws Exception {
        List<String> shuffled = Arrays.asList(click(R.id.shuffle, "").split("\n"));
        // Ten distinct lines that are all known lessons show that ten different lessons came back;
        // the service sends at most ten.
        assertEquals(10, new HashSet<>(shuffled).size());
        assertTrue(lessons.containsAll(shuffled));
    }

    @Test
    public void wordShowsLinkTranslationAndExample() throws Exception {
        // The link carries the word percent-encoded as UTF-8, so ä becomes %C3%A4.
        assertEquals(LINK + "M%C3%A4dchen\ngirl\nDas Mädchen liest ein Buch.\nThe girl is reading a book.",
                click(R.id.word, "Mädchen"));
    }

    @Test
    public void listedVersionEqualToOursGivesNoNotice() throws Exception {
        StandIns.list(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("This is the newest version", shown(R.id.update));
    }

    @Test
    public void searchWithoutHitAndUnknownWordShowNothingFound() throws Exception {
        assertEquals("No lessons found", click(R.id.search, "Flughafen"));
        assertEquals(LINK + "Flughafen\nNo translation found", click(R.id.word, "Flughafen"));
    }

    @Test
    public void unreachableLessonServiceShowsConnectionError() throws Exception {
        shown(R.id.count);
        // Binding port 0 and then closing the socket gives a port that is free at that moment, so
        // the proxy connection is refused. The count is awaited first so the start-up calls still
        // used the working proxy. The next setUp resets the port, because start sets the proxy
        // properties on every call.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // The error line comes before the no-lessons line, since the task reports a failure with
        // no lessons.
        assertEquals("Connection error\nNo lessons found", click(R.id.page, "1"));
    }

    @Test
    public void fieldNotANumberStartsNothing() throws Exception {
        assertEquals("Enter a number", click(R.id.new_lessons, "zwei"));
        // Gives any task that was wrongly started time to finish and post its result before
        // checking that the text is unchanged.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals("Enter a number", shown(R.id.result));
    }
}
