package com.weltetia.candy.decode;

import com.weltetia.candy.io.CanIdentifierMask;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Locale;
import com.weltetia.candy.util.UrlList;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nimmt die Beschreibungen von CAN-Parametern auf, welche aus XML-Dateien per JDOM
 * gewonnen werden, und bietet dann die Auswertung an.
 * <br>
 * Interessant für den Anwender sind die Methoden:
 * <ul>
 * <li>{@link #Decoder(URL, Locale...)}: liest die Decoder-Dateien eines Verzeichnisses ein
 * <li>{@link #getParameter(String)}: Parameter-Metadaten (Wertebereich)
 * <li>{@link #getValueExtractorComplete()}: Auswerter für alle Parameter. Für selektive Auswertung steht
 * {@link #getValueExtractor(String...)} zur Verfügung.
 * <li>{@link #getGroupExtractor()}: Zuordnung von CAN-Identifiern zu Gruppen
 * </ul>
 */

public class Decoder {

  private final Map<CanIdentifierMask, Group> groupMap = new HashMap<CanIdentifierMask, Group>();
  private final Map<String, Parameter> parameterMap = new HashMap<String, Parameter>();
  private final List<ValueProviderInterface> valueProviderList = new ArrayList<ValueProviderInterface>();

  public Decoder() {
  }

  /**
   * Liest alle gültigen Decoder-Dateien aus dem Verzeichnis decoderUrl ein.
   */
  public Decoder(URL decoderUrl, Locale... locales) throws CandyException {
    this(DecoderFolder.listUrls(decoderUrl), locales);
  }

  /**
   * One ValueProvider collects the value readers of all files. It is added only if it holds any
   * reader.
   */
  private Decoder(UrlList decoderUrlList, Locale... locales) throws CandyException {
    ValueProvider valueProvider = new ValueProvider();

    // Einlesen:
    for (URL url : decoderUrlList.list()) {
      XmlReader xmlReader = DecoderFolder.getXmlReader(url);

      for (Group group : xmlReader.listGroups()) {
        CanIdentifierMask key = group.getCanIdentifierMask();
        // Masks must be unique across all files. A repeated mask aborts loading; it does not
        // replace the earlier group.
        if (groupMap.containsKey(key)) {
          throw new CandyException("Group '" + group.getIdentifier()
              + "' has multiple definitions for same can identifier mask");
        }
        groupMap.put(key, group);
      }

      // A file named "elsy" contributes only its groups. Its parameters and value readers are
      // skipped.
      if (xmlReader.getName() == null || !xmlReader.getName().equals("elsy")) {
        for (Parameter parameter : xmlReader.listParameters(locales)) {
          String parameterIdentifier = parameter.getIdentifier();
          if (parameterMap.containsKey(parameterIdentifier)) {
            throw new CandyException("Parameter '" + parameterIdentifier + "' has multiple definitions for same identifier");
          }
          parameterMap.put(parameterIdentifier, parameter);
        }

        // The map holds the parameters of all files read so far, so readers can refer to
        // parameters defined in earlier files.
        valueProvider.add(xmlReader.listValueReaders(parameterMap));
      }
    }

    if (!valueProvider.isEmpty()) {
      valueProviderList.add(valueProvider);
    }
  }

  /**
   * Erlaubt externes Hinzufügen von Parametern.
   * Es muss aufgerufen werden, bevor die Value-Extractoren geholt werden.
   */
  public void addExternalParameters(Parameter... parameters) throws CandyException {
    // All identifiers are checked before any is inserted, so a call rejected for a null or known
    // identifier leaves the map unchanged.
    for (Parameter parameter : parameters) {
      String parameterIdentifier = parameter.getIdentifier();
      if (parameterIdentifier == null) {
        throw new CandyException("Parameter identifier is missing");
      }
      if (parameterMap.containsKey(parameterIdentifier)) {
        throw new CandyException("Parameter '" + parameterIdentifier + "' has multiple definitions for same identifier");
      }
    }

    for (Parameter parameter : parameters) {
      String parameterIdentifier = parameter.getIdentifier();
      parameterMap.put(parameterIdentifier, parameter);
    }
  }

  /**
   * Erlaubt externes Hinzufügen von ValueProviders.
   * Diese müssen hinzugefügt werden, bevor die Value-Extractoren geholt werden.
   */
  public void addExternalValueProvider(ValueProviderInterface valueProvider) {
    if (!valueProvider.isEmpty()) {
      valueProviderList.add(valueProvider);
    }
  }

  /**
   * Liefert einen GroupExtractor über alle bekannten Gruppen.
   */
  public GroupExtractor getGroupExtractor() {
    return new GroupExtractor(listGroups());
  }

  /**
   * Parameter-Metadaten, z.B. für den Wertebereich.
   */
  public Parameter getParameter(String parameterIdentifier) {
    return parameterIdentifier == null ? null : parameterMap.get(parameterIdentifier);
  }

  public Parameter[] getParameters(String... parameterIdentifiers) {
    Parameter[] parameters = new Parameter[parameterIdentifiers.length];
    for (int i = 0; i < parameterIdentifiers.length; i++) {
      String parameterId = parameterIdentifiers[i];
      Parameter parameter = parameterMap.get(parameterId);
      // Unknown identifiers get a bare Parameter. The result therefore has exactly one entry per
      // requested identifier, in request order.
      parameters[i] = parameter == null ? new Parameter(parameterId) : parameter;
    }
    return parameters;
  }

  /**
   * Liefert einen ValueExtractor für die angegebenen Parameter.
   */
  public ValueExtractor getValueExtractor(String... parameterIdentifiers) {
    return new ValueExtractor(valueProviderList, getParameters(parameterIdentifiers));
  }

  /**
   * Liefert einen ValueExtractor für alle bekannten Parameter.
   */
  public ValueExtractor getValueExtractorComplete() {
    // The parameter order follows the HashMap and is unspecified.
    return getValueExtractor(parameterMap.keySet().toArray(new String[0]));
  }

  /**
   * @return der Decoder enthält keine Parameter
   */
  public boolean isEmpty() {
    return parameterMap.isEmpty();
  }

  public Group[] listGroups() {
    // The order is unspecified. GroupExtractor takes the first matching group, so with overlapping
    // masks the chosen group depends on this order.
    return groupMap.values().toArray(new Group[0]);
  }

  public Parameter[] listParameters() {
    return parameterMap.values().toArray(new Parameter[0]);
  }
}
