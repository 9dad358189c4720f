import com.weltetia.candy.io.CanList;

import java.text.DateFormat;

/** Dieser Printer druckt CanLists auf stdout.
 */
public abstract class CanListPrinter {

	/** Das dateFormat zur Formatierung des Zeitstempels. */
	protected final DateFormat dateFormat;

	/** Erstellt einen neuen CanListPrinter.
	 * @param dateFormat das zu verwendende DateFormat
	 */
	CanListPrinter (final DateFormat dateFormat) {
		// Subclasses format each CanList timestamp with this instance, and java.text.DateFormat is
		// not thread-safe, so call print from one thread.
		this.dateFormat=dateFormat;
	}
	
	/** Gibt die angegebene canList aus.
	 * @param canList die zu druckende CanList
	 */
	abstract void print (final CanList canList);

	/** Druckt die Endmeldung.
	 */
	abstract void printAmen ();
}
