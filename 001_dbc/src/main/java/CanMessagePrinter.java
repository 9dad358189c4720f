import com.weltetia.candy.io.CanList;
import com.weltetia.candy.io.Mobile;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Druckt eine variable Anzahl von Nachrichteninhalten in eine Tabelle aus.
 */
public class CanMessagePrinter extends CanListPrinter {
	
	/** Die zu druckenden Identifier. */
	Long [] identifiers;
	
	/** Für jeden Identifier Einsprungspunkt. */
	final Map <Long, Integer> identifierIndexMap = 
			new TreeMap <Long, Integer> ();
	
	/** Erzeugt einen neuen CanMessagePrinter.
	 * @param dateFormat das zu verwendende DateFormat
	 * @param identifiers die Namen der zu druckenden Identifier als Hexzahlen
	 */
	public CanMessagePrinter (
			final DateFormat dateFormat, final String ... identifiers) {
		super (dateFormat);
		
		// A non-hex name throws NumberFormatException here, before the header is printed.
		List <Long> idList = new ArrayList <Long> ();
		for (String id : identifiers)
			idList.add (Long.parseLong (id, 16));
		this.identifiers = idList.toArray (new Long [0]);

		// With a duplicate identifier the later index wins, so the earlier column stays empty in
		// every row.
		for (int i = 0; i < this.identifiers.length; ++i)
			identifierIndexMap.put (this.identifiers [i], i);
		
		// Columns follow constructor order, the same order print uses for myData.
		StringBuilder b = new StringBuilder ();
		b.append ("Vehicle\tSerial\tTime");
		for (long identifier : this.identifiers)
			b.append ('\t').append (
					String.format ("%08x", identifier).toUpperCase ());
		System.out.println (b.toString ());
	}
	
	/** Gibt die angegebene canList aus.
	 * @param canList die zu druckenden Nachrichten
	 */
	@Override
	void print (final CanList canList) {
		boolean isNull = true;
		// A slot left null prints as an empty cell, keeping columns aligned with the header.
		final byte [][] myData = new byte [this.identifiers.length][];
		
		long [] identifiers = canList.listIdentifiers ();
		byte [][] data = canList.listData ();
		for (int i = 0; i < identifiers.length; ++i) {
			long identifier = identifiers [i];
			Integer index = identifierIndexMap.get (identifier);
			if (index == null) continue;
			// Assumes listData is parallel to listIdentifiers, so data[i] belongs to
			// identifiers[i].
			myData [index] = data [i];
			if ((data [i] != null) && (data [i].length > 0))
				isNull = false;
		}

		// Skip the row when no tracked identifier carried at least one byte.
		if (isNull) return;
		
		
		Mobile mobile = canList.getMobile ();
		
		String time=dateFormat.format(canList.getTimestamp ());
		
		StringBuilder b = new StringBuilder ();
		b.append (mobile.getVehicle () == null ? "" : mobile.getVehicle ());
		b.append ('\t').append (
				mobile.getSerial () == null ? "" : mobile.getSerial ());
		b.append ('\t').append (time);
		
		// Each byte is masked to 0..255 to avoid sign extension, e.g. -1 prints as "FF". Bytes
		// within a cell are not separated.
		for (byte [] bytes : myData) {
			b.append ('\t');
			if (bytes != null)
				for (byte value : bytes)
					b.append (
							String.format ("%02x", value & 0xff).toUpperCase ());
		}
		
		System.out.println (b.toString ());
	}

	/** Druckt die Endmeldung.
	 */
	@Override
	void printAmen () {
	}
}
