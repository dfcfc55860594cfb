/*
 * Checks the wake-up engine's command words, shortcut words and single minor word on an engine
 * taken from a booted agent. The first test runs add, update, remove and clear calls in sequence
 * and compares the word set that results. The second passes mismatched or null arrays and expects
 * each call to be refused with IllegalArgumentException, leaving the lists empty.
 */
package com.quavador.dui.dds.agent;

import com.quavador.dui.dds.DDSTestBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class WakeupEngineTest extends DDSTestBase {

    @Test
    public void wordsAreAddedUpdatedRemovedAndReadBack() throws Exception {
        WakeupEngine wakeup = boot(config()).getWakeupEngine();
        // A fresh engine reports null, not an empty array, for both the word list and the minor
        // word.
        assertNull(wakeup.getWakeupWords());
        assertNull(wakeup.getMinorWakeupWord());
        // Entries at the same index describe one word. The second array holds the words that
        // getWakeupWords reports and that removal matches, and the nested array has one entry per
        // word, which may itself be empty.
        wakeup.updateCommandWakeupWord(new String[]{"action.a", "action.b"}, new String[]{"go", "back"},
                new String[]{"go", "bak"}, new String[]{"0.1", "0.1"}, new String[][]{{"ok"}, {}});
        wakeup.addCommandWakeupWord(new String[]{"action.c"}, new String[]{"left"}, new String[]{"left"},
                new String[]{"0.1"}, new String[][]{{"turning"}});
        // Removal goes by word, so only "back" leaves, and "go" and "left" stay.
        wakeup.removeCommandWakeupWord(new String[]{"back"});
        wakeup.updateShortcutWakeupWord(new String[]{"stop"}, new String[]{"stop"}, new String[]{"0.2"});
        wakeup.addShortcutWakeupWord(new String[]{"pause", "play"}, new String[]{"pause", "play"}, new String[]{"0.2", "0.2"});
        wakeup.removeShortcutWakeupWord(new String[]{"pause"});
        wakeup.updateMinorWakeupWord("buddy", null, "0.3", null);
        wakeup.enableWakeup();
        // Enabling and then disabling wake-up leaves the stored words as they were, as the next
        // assertion shows.
        wakeup.disableWakeup();
        // Both sides are compared as sorted sets, so the order the engine returns is not checked.
        // The expected words are go and left from the command list, and stop and play from the
        // shortcut list.
        assertEquals(words("go", "left", "stop", "play"), words(wakeup.getWakeupWords()));
        assertEquals("buddy", wakeup.getMinorWakeupWord());

        wakeup.clearShortCutWakeupWord();
        // Clearing shortcuts keeps the command words.
        assertEquals(words("go", "left"), words(wakeup.getWakeupWords()));
        wakeup.clearCommandWakeupWord();
        // With both lists cleared, the engine is back to null rather than an empty list.
        assertNull(wakeup.getWakeupWords());
    }

    @Test
    public void arraysOfDifferentLengthsOrNullAreRefused() throws Exception {
        WakeupEngine wakeup = boot(config()).getWakeupEngine();
        String[] one = {"a"};
        String[] two = {"a", "b"};
        // Each entry breaks one rule: a length mismatch in one of the parallel arrays (the nested
        // per-word array included), or a null array.
        Runnable[] calls = {
                () -> call(() -> wakeup.updateCommandWakeupWord(one, one, two, one, new String[][]{{}})),
                () -> call(() -> wakeup.addCommandWakeupWord(one, one, one, one, new String[][]{{}, {}})),
                () -> call(() -> wakeup.addCommandWakeupWord(one, null, one, one, new String[][]{{}})),
                () -> call(() -> wakeup.updateShortcutWakeupWord(one, two, one)),
                () -> call(() -> wakeup.addShortcutWakeupWord(two, two, one)),
                () -> call(() -> wakeup.removeShortcutWakeupWord(null)),
                () -> call(() -> wakeup.removeCommandWakeupWord(null)),
        };
        // fail sits inside the try, but its AssertionError is not an IllegalArgumentException, so
        // a call that is accepted fails the test with its index.
        for (int i = 0; i < calls.length; i++) {
            try {
                calls[i].run();
                fail("call " + i);
            } catch (IllegalArgumentException expected) {
            }
        }
        // None of the refused calls left a word behind.
        assertNull(wakeup.getWakeupWords());
    }

    /**
     * A TreeSet makes the comparison ignore order and duplicates.
     */
    private static Set<String> words(String... words) {
        return new TreeSet<>(Arrays.asList(words));
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Runtime exceptions such as IllegalArgumentException pass through to the caller's catch.
     * Checked ones become AssertionError, so they fail the test instead of counting as a refusal.
     */
    private static void call(Call call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
