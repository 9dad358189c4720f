import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.decode.Parameter;
import com.weltetia.candy.decode.Value;
import com.weltetia.candy.decode.ValueExtractor;
import com.weltetia.candy.io.CanList;
import com.weltetia.candy.util.CandyException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/** Dieser Printer druckt eine Zusammenfassung aller ankommenden Parameter.
 */
public class CanParameterListPrinter extends CanListPrinter {

	/** Der zu benutzende ValueExtractor. */
	private final ValueExtractor extractor;

	/** Alle gespeicherten parameters. */
	private final Set <String> incomingParameterNames =
			new TreeSet <String> ();

	/** Das erste Datum im aktuellen Zeitfenster. */
	private Date incomingDate = null;
	
	/** Erzeugt einen neuen ParameterListPrinter.
	 * @param dateFormat das zu verwendende DateFormat
	 * @param decoder der zu benutzende Decoder
	 * @throws CandyException bei Übersetzungsfehlern
	 */
	public CanParameterListPrinter (
			final DateFormat dateFormat, final Decoder decoder) throws CandyException {
		super (dateFormat);
		// The complete extractor decodes every parameter the decoder knows, not a chosen subset.
		extractor = decoder.getValueExtractorComplete ();
	}

	/** Sammelt alle parameters. 
	 * @param canList die zu untersuchende CanList
	 */
	@Override
	void print (final CanList canList) {
		Parameter [] parameters = extractor.listParameters ();
		Value [] values = extractor.listValues (canList);
		// values[i] is the decoded value of parameters[i].
		for (int i = 0; i < parameters.length; ++i) {
			Parameter parameter = parameters [i];
			// A name is recorded only once a non-null value was decoded for it. Only the first
			// such name opens the window.
			if (!incomingParameterNames.contains (parameter.toString ())) {
				Value value = values [i];
				if (value != null) {
					incomingParameterNames.add (parameter.toString ());
					if (incomingDate == null)
						incomingDate = new Date ();
				}
			}
		}
		
		if (incomingDate == null) return;
		
		Date now = new Date ();
		// The window lasts 10 s and is checked only when a list arrives. The set keeps growing, so
		// each summary repeats earlier names.
		if (Math.abs (incomingDate.getTime () - now.getTime ()) >= 10000) {
			incomingDate = null;
			printAmenInternal ();
		}
	}

	/** Druckt die Endmeldung.
	 */
	@Override
	void printAmen () {
		// Prints only while a window is open, so the last summary is not repeated.
		if (incomingDate == null) return;
		printAmenInternal ();
	}

	/** Druckt intern die Endmeldung */
	private void printAmenInternal () {
		StringBuilder b = new StringBuilder ();
		for (String parameterName : incomingParameterNames) {
			// Names come out sorted and space-separated, with no leading space.
			if (b.length () > 0) b.append (' ');
			b.append (parameterName);
		}
		if (b.length () > 0)
			System.out.println (b.toString ());
	}
}
