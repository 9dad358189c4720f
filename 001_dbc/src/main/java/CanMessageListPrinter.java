import com.weltetia.candy.io.CanList;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/** Dieser Printer druckt eine Zusammenfassung aller ankommenden Nachrichten.
 */
public class CanMessageListPrinter extends CanListPrinter {

	/** Alle gespeicherten identifier. */
	private final Set<Long> incomingIdentifiers = new TreeSet <Long> ();

	/** Das erste Datum im aktuellen Zeitfenster. */
	private Date incomingDate = null;
	
	/** Erzeugt einen neuen MessageListPrinter.
	 * @param dateFormat das zu verwendende DateFormat
	 */
	public CanMessageListPrinter (final DateFormat dateFormat) {
		super (dateFormat);
	}

	/** Sammelt alle identifier. 
	 * @param canList die zu untersuchende CanList
	 */
	@Override
	void print (final CanList canList) {
		long [] identifiers = canList.listIdentifiers ();
		for (int i = 0; i < identifiers.length; ++i) {
			long identifier = identifiers [i];
			// Only an identifier not seen before opens a window. Repeats never restart the timer,
			// and the set is never cleared.
			if (!incomingIdentifiers.contains (identifier)) {
				incomingIdentifiers.add (identifier);
				if (incomingDate == null)
					incomingDate = new Date ();
			}
		}
		
		// Nothing new has arrived since the last summary, so there is no window to close.
		if (incomingDate == null) return;
		
		Date now = new Date ();
		// The window lasts 10000 ms (10 s). It is checked only when a list arrives, and the
		// summary covers every identifier seen so far.
		if (Math.abs (incomingDate.getTime () - now.getTime ()) >= 10000) {
			incomingDate = null;
			printAmenInternal ();
		}
	}

	/** Druckt die Endmeldung.
	 */
	@Override
	void printAmen () {
		// Prints only while a window is open, so a summary already printed is not repeated at the
		// end.
		if (incomingDate == null) return;
		printAmenInternal ();
	}

	/** Druckt intern die Endmeldung */
	private void printAmenInternal () {
		StringBuilder b = new StringBuilder ();
		for (long identifier : incomingIdentifiers) {
			// Sorted ascending by the TreeSet, each padded to eight hex digits, e.g. 0x1a becomes
			// " 0000001A".
			b.append (' ').append (
					String.format ("%08x", identifier).toUpperCase ());
		}
		if (b.length () > 0)
			System.out.println (b.toString ());
	}
}
