/*
 * Tests the command-line relabeler end to end. Before each test, freshAsm rebuilds asm/ with two
 * .s files and one .txt file, all holding the same listing. Each test then writes a config file
 * into the working folder, runs Main.main with stdout captured, and checks both the file contents
 * and the printed messages. Tests share state only through files on disk.
 */
package com.github.evvemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

/** Runs Main.main as a user does, in the fresh working folder that the pom gives the tests. */
public class MainTest {

    /**
     * Each call target here matches an address in the configs, so a rename shows up as a changed
     * label.
     */
    private static final String ASM = "sub_8000100:\n\tbl sub_80001C4\n\tbl sub_8000200\n"
        + "\tbl sub_8000300\n\tbl sub_8000400\n\tbl sub_8000500\n";
    /**
     * c.txt shows that only .s files get rewritten.
     */
    private static final String[] FILES = {"a.s", "b.s", "c.txt"};

    @Before
    public void freshAsm() throws IOException {
        File dir = new File("asm");
        // mkdirs restores the folder after missingInputChangesNothing deletes it, since listFiles
        // returns null for a missing folder.
        dir.mkdirs();
        for(File f : dir.listFiles())
            f.delete();
        for(String name : FILES)
            write("asm/" + name, ASM);
    }

    @Test
    public void labelsNamedFunctionsInEveryAsmFile() throws IOException {
        String out = run(write("good.cfg", "# comment\n\narm_func 0x8000100 AgbMain\n"
            + "thumb_func 0x80001c4 InitIntr\nthumb_func 0x8000200\nthumb_func 0x8000300 sub_Foo\n"
            + "thumb_func 0x8000400 nullsub_1\nthumb_func 0x8000500 _08Bar\n"));

        // Only two entries are expected to rename; the unnamed, sub_, nullsub_ and _08 entries
        // stay, and 0x80001c4 matches the uppercase label sub_80001C4.
        String labeled = ASM.replace("sub_8000100", "AgbMain").replace("sub_80001C4", "InitIntr");
        assertEquals(labeled, read("asm/a.s"));
        assertEquals(labeled, read("asm/b.s"));
        assertEquals(ASM, read("asm/c.txt"));
        assertTrue(out.contains("Named Function: (\"AgbMain\") at address sub_8000100 found"));
        assertTrue(out.contains("Named Function: (\"InitIntr\") at address sub_80001C4 found"));
        // The split yields one more piece than there are matches because text follows the last
        // message, so this asserts exactly two reports.
        assertEquals(2, out.split("Named Function").length - 1);
    }

    @Test
    public void brokenLineStopsBeforeAnyFileChanges() throws IOException {
        String out = run(write("broken.cfg",
            "# comment\nthumb_func 0x80001c4 InitIntr\nfunc 0x8000200 Foo\n"));

        assertTrue(out.contains("Configuration file is broken? Line #3"));
        assertUnchanged();
    }

    @Test
    public void missingInputChangesNothing() throws IOException {
        assertTrue(run().contains("Please provide this program with your gbadisasm config file"));
        assertTrue(run("missing.cfg").contains("File missing.cfg does not exist"));
        assertUnchanged();

        for(String name : FILES)
            new File("asm", name).delete();
        // File.delete only removes an empty folder, hence the files go first.
        new File("asm").delete();
        assertTrue(run(write("good.cfg", "thumb_func 0x80001c4 InitIntr\n"))
            .contains("Directory asm does not exist"));
    }

    private static void assertUnchanged() throws IOException {
        for(String name : FILES)
            assertEquals(ASM, read("asm/" + name));
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Main.main(args);
        } finally {
            // Restoring in finally keeps later output visible even if main throws.
            System.setOut(out);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String write(String name, String text) throws IOException {
        Files.write(Paths.get(name), text.getBytes(StandardCharsets.UTF_8));
        return name;
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
    }
}
