import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.decode.Parameter;
import com.weltetia.candy.decode.Value;
import com.weltetia.candy.decode.ValueExtractor;
import com.weltetia.candy.io.CanList;
import com.weltetia.candy.io.Mobile;
import com.weltetia.candy.util.CandyException;

import java.text.DateFormat;

/** Druckt eine variable Anzahl von Parametern in eine Tabelle aus.
 */
public class CanParameterPrinter extends CanListPrinter {
	
	/** Der zugrunde liegende Decoder. */
	private final Decoder decoder;

	/** Der zu benutzende ValueExtractor. */
	private final ValueExtractor extractor;

	/** Erzeugt einen neuen CanParameterPrinter.
	 * @param dateFormat das zu verwendende DateFormat
	 * @param decoder der zu benutzende Decoder
	 * @param parameterNames die Namen der zu druckenden Parameter
	 * @throws CandyException bei Übersetzungsfehlern
	 */
	public CanParameterPrinter (final DateFormat dateFormat, 
			final Decoder decoder, final String ... parameterNames) throws CandyException {
		super (dateFormat);
		this.decoder = decoder;

		extractor = this.decoder.getValueExtractor (parameterNames);

		StringBuilder b = new StringBuilder ();
		b.append ("Vehicle\tSerial\tTime");
		// Header columns follow listParameters order, which matches the values array in print.
		for (Parameter parameter : extractor.listParameters ())
			b.append ('\t').append (parameter.toString ());
		System.out.println (b.toString ());
	}
	
	/** Gibt die angegebene canList aus.
	 * @param canList die zu druckenden Parameter
	 */
	@Override
	void print (final CanList canList) {
		Value [] values = extractor.listValues (canList);

		boolean isNull = true;
		for (Value value : values) {
			if (value != null) {
				isNull = false;
				break;
			}
		}
		// A list where no requested parameter could be decoded produces no row.
		if (isNull) return;
		
		Mobile mobile = canList.getMobile ();
		
		String time=dateFormat.format(canList.getTimestamp ());
		StringBuilder b = new StringBuilder ();
		b.append (mobile.getVehicle () == null ? "" : mobile.getVehicle ());
		b.append ('\t').append (
				mobile.getSerial () == null ? "" : mobile.getSerial ());
		b.append ('\t').append (time);
		for (Value value : values)
			b.append ('\t').append (value == null ? "" : value.toString ());
		System.out.println (b.toString ());
	}

	/** Druckt die Endmeldung.
	 */
	@Override
	void printAmen () {
	}
}
