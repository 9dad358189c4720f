/*
 * Swaps System.out and System.err for UTF-8 buffers with autoflush, runs CandyDecoder.main with
 * the given arguments, and restores both streams in finally even when main throws. Because these
 * streams are JVM-wide, two runs must not overlap.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs CandyDecoder.main as the command line does and keeps what it prints.
 */
class Console {
	final String out;
	final String err;

	private Console(String out, String err) {
		this.out = out;
		this.err = err;
	}

	static Console run(String... args) {
		final PrintStream oldOut = System.out, oldErr = System.err;
		final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
			System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
			CandyDecoder.main(args);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		return new Console(out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
	}
}
