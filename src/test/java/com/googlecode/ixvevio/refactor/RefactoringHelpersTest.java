/*
 * Exercises the refactoring plug-in end to end through Ide. Each test writes one source to A.java
 * in a temporary folder, opens it, runs one command at a line:column caret, and checks the saved
 * text and the lines Ide shows. Commands that open a modal dialog go through run, which starts the
 * command on a second thread. Meanwhile the test thread waits for the showing JDialog, keeps its
 * first non-empty label in message and answers it by list selection or button click. The helpers
 * share ide, file, failure and message, and exit disposes the plug-in after each test unless the
 * test has set ide to null.
 */
package com.googlecode.ixvevio.refactor;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import standin.Ide;

import static org.junit.Assert.*;

/**
 * Drives the plug-in through the stand-in IDE as a user would: loaded from META-INF/plugin.xml, a
 * source opened, a command run at the caret, the dialog answered through Swing.
 */
public class RefactoringHelpersTest {
    /**
     * Base source for the Inline tests; several tests derive variants with replace, so the
     * replaced fragments must stay literally present here.
     */
    private static final String COMBINE = "class A {\n"
            + "    void demonstrate() {\n"
            + "        combine(\"3\", \"5\");\n"
            + "    }\n"
            + "    void combine(String one, String two) {\n"
            + "        print(one + \"+\" + two);\n"
            + "    }\n"
            + "    void print(String s) {\n"
            + "    }\n"
            + "}\n";
    private static final String ONE = "5:25";

    /**
     * A fresh folder per test, so the project opened by open holds only this test's A.java.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Ide ide;
    private File file;
    /**
     * Exception thrown by the command thread, rethrown on the test thread by run; it is never
     * cleared, so it stays set for later runs in the same test.
     */
    private Exception failure;
    /**
     * Label text of the last dialog answered by run; tests read it after run returns.
     */
    private String message;

    private void open(String source) throws Exception {
        // TemporaryFolder.newFile fails if A.java already exists, so open can be called only once
        // per test.
        file = folder.newFile("A.java");
        Files.write(file.toPath(), source.getBytes("UTF-8"));
        ide = Ide.open(file);
    }

    @After
    public void exit() {
        // ide is null when a test has already exited it itself, which avoids disposing the
        // plug-in's components twice.
        if (ide != null) ide.exit();
    }

    private String text() throws Exception {
        // Ide saves every changed file after a command, so reading the file back gives the
        // command's result.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Runs the command and answers each dialog it shows: a quoted text selects that list entry, any
     * other presses that button. The dialog's message is kept.
     */
    private String run(final String at, final String command, final String... answers) throws Exception {
        // The command needs its own thread because Ide.run blocks until the Swing event thread
        // finishes it, and a modal dialog holds that thread until answered; run on the test
        // thread, nobody could answer it.
        Thread thread = new Thread() {
            public void run() {
                try {
                    ide.run(at, command);
                } catch (Exception e) {
                    // An exception on this thread would not fail the test, so it is stored and
                    // rethrown after join.
                    failure = e;
                }
            }
        };
        thread.start();
        for (final String answer : answers) {
            JDialog dialog = null;
            // Polls up to 200 times at 50 ms, about 10 seconds, for a showing JDialog; if several
            // show, the last in getWindows order is taken.
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
            }
            assertNotNull("no dialog", dialog);
            // The first non-empty JLabel in depth-first order is taken as the dialog's message.
            message = ((JLabel) find(dialog, c -> c instanceof JLabel && !((JLabel) c).getText().isEmpty())).getText();
            // A quoted answer targets the first JList and must equal an entry, quotes included;
            // any other answer targets the button whose text equals it exactly, and a missing
            // target gives null.
            final Component target = find(dialog, c -> answer.startsWith("\"") ? c instanceof JList
                    : c instanceof AbstractButton && answer.equals(((AbstractButton) c).getText()));
            // Swing components are changed on the event thread; the modal dialog's own event loop
            // keeps serving it while the command's handler waits.
            SwingUtilities.invokeAndWait(() -> {
                if (target instanceof JList) ((JList) target).setSelectedValue(answer, false);
                else ((AbstractButton) target).doClick();
            });
        }
        // Waits up to 20 seconds; if the thread is still alive, the assertion below fails rather
        // than hanging the test.
        thread.join(20000);
        assertFalse("the command did not finish", thread.isAlive());
        if (failure != null) throw failure;
        return text();
    }

    /**
     * Depth-first, parent before children; gives the first component that passes wanted, or null
     * when none does.
     */
    private Component find(Component c, Predicate<Component> wanted) {
        if (wanted.test(c)) return c;
        // A component that is no Container has no children to search.
        for (Component kid : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            Component found = find(kid, wanted);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void loadingWrapsInlineRegistersIntentionsAndProvidesTheInspection() throws Exception {
        open(COMBINE);
        // Loading plugin.xml must replace the "Inline" action with the plug-in's own, register two
        // intentions and make the first component provide the inspection.
        assertTrue(ActionManager.getInstance().getAction("Inline") instanceof InlineParameterAction);
        assertEquals(2, ide.intentions.size());
        assertArrayEquals(new Class[] {RedundantArrayDeclarationInspection.class}, ((RefactoringHelperPlugin) ide.plugins.get(0)).getInspectionClasses());
        // After disposal the "Inline" action must be the IDE's own again, so exit has to restore
        // what loading replaced.
        ide.exit();
        AnAction own = ActionManager.getInstance().getAction("Inline");
        assertNotNull(own);
        assertFalse(own instanceof InlineParameterAction);
        // Already exited here, so exit after the test must not dispose the components again.
        ide = null;
    }

    @Test
    public void inlinesTheOnlyArgumentOnConfirmation() throws Exception {
        open(COMBINE);
        // "Help" leaves the dialog showing, so the next poll finds it again and "OK" confirms; the
        // help topic appears among the shown lines.
        String result = run(ONE, "Inline", "Help", "OK");
        assertEquals("Inline parameter one with the expression '\"3\"' (1 occurrence)?", message);
        assertTrue(ide.shown.contains("Help topic: refactoring.inlineParameter"));
        assertTrue(result.contains("        combine(\"5\");\n"));
        assertTrue(result.contains("    void combine(String two) {\n        print(\"3\" + \"+\" + two);\n"));
    }

    @Test
    public void inlinesTheArgumentChosenFromSeveral() throws Exception {
        open(COMBINE.replace("combine(\"3\", \"5\");", "combine(\"3\", \"5\");\n        combine(\"4\", \"5\");"));
        // Choosing "4" inlines that value into the body and drops the first argument from both
        // calls.
        String result = run("6:25", "Inline", "\"4\"", "OK");
        assertTrue(result.contains("        combine(\"5\");\n        combine(\"5\");\n"));
        assertTrue(result.contains("print(\"4\" + \"+\" + two);"));
    }

    @Test
    public void inlineOffAParameterRunsTheIdesOwnAction() throws Exception {
        open(COMBINE);
        assertEquals(COMBINE, run("5:10", "Inline"));
        assertEquals("The IDE's own Inline refactoring ran.", ide.shown.get(0));
    }

    @Test
    public void replacesVariableWithReturns() throws Exception {
        open("class A {\n    int sign(int x) {\n        int r = 0;\n        if (x > 0) r = 1;\n        return r;\n    }\n}\n");
        assertEquals("class A {\n    int sign(int x) {\n        if (x > 0) return 1;\n        return 0;\n    }\n}\n", run("5:16", "intention 1"));
    }

    @Test
    public void inlinesUselessLocalVariables() throws Exception {
        open("class A {\n    void greet() {\n        String name = \"x\";\n        print(name);\n    }\n    void print(String s) {\n    }\n}\n");
        // Listing first checks that exactly this intention is offered at the caret before it is
        // run.
        run("4:12", "intentions");
        assertEquals("1. Inline useless local variables", ide.shown.get(0));
        assertTrue(run("4:12", "intention 1").contains("    void greet() {\n        print(\"x\");\n    }\n"));
    }

    @Test
    public void inspectionReportsRedundantArrayAndTheFixRemovesIt() throws Exception {
        open("class A {\n    int[] sizes = new int[] {1, 2};\n}\n");
        run("1:1", "inspect");
        assertEquals("1. 2:23 Remove redundant array declaration", ide.shown.get(0));
        // The "fix 1" command applies the first problem's first remedy.
        assertEquals("class A {\n    int[] sizes = {1, 2};\n}\n", run("1:1", "fix 1"));
    }

    @Test
    public void cancelLeavesTheFileAsItWas() throws Exception {
        open(COMBINE);
        // Cancel must leave the file byte for byte as written.
        assertEquals(COMBINE, run(ONE, "Inline", "Cancel"));
    }

    @Test
    public void methodThatIsNeverCalledIsRefused() throws Exception {
        // Deleting the only call leaves combine uncalled; the refusal dialog is closed with OK.
        open(COMBINE.replace("combine(\"3\", \"5\");", ""));
        run(ONE, "Inline", "OK");
        assertEquals("Can't inline parameter one as method combine is not called.", message);
    }

    @Test
    public void argumentUsingTheCallersParameterIsRefusedAndHighlighted() throws Exception {
        open(COMBINE.replace("demonstrate() {\n        combine(\"3\"", "demonstrate(String p) {\n        combine(p"));
        // The refused Inline must not change the file.
        assertEquals(COMBINE.replace("demonstrate() {\n        combine(\"3\"", "demonstrate(String p) {\n        combine(p"), run(ONE, "Inline", "OK"));
        assertEquals("Can't inline parameter one - Caller includes parameter: p", message);
        // Highlighting comes first in shown, then the status bar hint.
        assertEquals("Highlighted: p", ide.shown.get(0));
        assertEquals("Status bar: Press Escape to remove the highlighting", ide.shown.get(1));
    }


    @Test
    public void parameterUsedTwiceGetsALocalWhenItsArgumentIsACall() throws Exception {
        // The first argument becomes the call f(), the body uses one twice, and a method f is
        // added.
        open(COMBINE.replace("\"3\", \"5\"", "f(), \"5\"").replace("one + \"+\" + two", "one + one + two")
                .replace("    void print", "    String f() {\n        return \"f\";\n    }\n    void print"));
        // A local holding f() is declared, so f still runs once although one is read twice.
        assertTrue(run(ONE, "Inline", "OK").contains("    void combine(String two) {\n        String one = f();\n        print(one + one + two);\n"));
    }

    @Test
    public void callerLocalIsInlinedAsItsInitializerAndRemovedButAnUnrelatedUnusedLocalStays() throws Exception {
        open(COMBINE.replace("combine(\"3\"", "String kept = \"k\";\n        String a = \"3\";\n        combine(a"));
        String result = run("7:25", "Inline", "OK");
        // Local a was used only as the argument, so it disappears once inlined; kept is not
        // involved and stays.
        assertTrue(result.contains("    void demonstrate() {\n        String kept = \"k\";\n        combine(\"5\");\n    }\n"));
        assertTrue(result.contains("print(\"3\" + \"+\" + two);"));
    }

    @Test
    public void intentionsAreNotOfferedWhereTheyWouldChangeWhatTheCodeDoes() throws Exception {
        open("class A {\n    int f() {\n        int r = 0;\n        print(r);\n        print(r);\n        return r;\n    }\n"
                + "    int read(int x) {\n        int r = 0;\n        x = r;\n        return r;\n    }\n"
                + "    int update(int x) {\n        int r = 0;\n        r += x;\n        return r;\n    }\n"
                + "    int nested(int x) {\n        int r = 0;\n        if ((r = x) > 0) x = 1;\n        return r;\n    }\n"
                + "    void copy(int x) {\n        int saved = x;\n        x = 1;\n        print(saved);\n    }\n"
                + "    void print(int s) {\n    }\n}\n");
        // Each caret tries an intention on code where replacing or inlining the local would change
        // behaviour.
        for (String at : new String[] {"6:16", "4:15", "11:16", "16:16", "21:16", "26:15"}) run(at, "intentions");
        // An empty shown list proves that no intention was offered and, since Ide also shows
        // changed files, that no file changed.
        assertTrue(ide.shown.toString(), ide.shown.isEmpty());
    }

    @Test
    public void callInAFieldInitializerIsInlinedToo() throws Exception {
        open("class A {\n    String s = join(\"3\", \"5\");\n    String join(String one, String two) {\n        return one + two;\n    }\n}\n");
        assertEquals("class A {\n    String s = join(\"5\");\n    String join(String two) {\n        return \"3\" + two;\n    }\n}\n", run("3:24", "Inline", "OK"));
    }

    @Test
    public void arraysOfAnotherTypeOrWithoutInitializerAreNotReported() throws Exception {
        open("class A {\n    void f() {\n        Object[] o = new String[] {\"a\"};\n        int[] n = new int[2];\n        String[] s = new String[] {\"a\"};\n    }\n}\n");
        run("1:1", "inspect");
        // Object[] set to a String[] differs in type and new int[2] has no initializer, so only
        // the String[] line is reported.
        assertEquals("[1. 5:26 Remove redundant array declaration]", ide.shown.toString());
    }
}
