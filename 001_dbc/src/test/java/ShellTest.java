/*
 * Checks what CandyDecoder.main prints with no arguments, which is a help text on standard output
 * only, then with application and version. It also checks an unknown command, whose error text the
 * test pins exactly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShellTest {
	@Test
	public void helpPrintsHeaderAndCommands() {
		final Console console = Console.run();
		assertTrue(console.out, console.out.contains("com.weltetia.candy-decoder 1.0.0"));
		assertTrue(console.out.contains("Author: "));
		assertTrue(console.out.contains("parse-dbc FILE.dbc"));
		assertEquals("", console.err);
	}

	@Test
	public void applicationAndVersion() {
		assertEquals("candy-decoder\n", Console.run("application").out);
		assertEquals("1.0.0\n", Console.run("version").out);
	}

	@Test
	public void unknownCommandIsReported() {
		final Console console = Console.run("nosuchcommand");
		assertEquals("Unknwown command 'nosuchcommand'\n", console.err);
		assertEquals("", console.out);
	}
}
