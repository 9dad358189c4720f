/*
 * Gathers the URLs of per-model XML files, a vehicle model XML and a parameter XML, taken from
 * given sources, from a data archive version, or from both, and reads them on demand. Model files
 * are recognised by a name pattern and kept in a map sorted by Model. A UrlList holds each usable
 * URL under a name, and every lookup below goes through those names. Finders and parameter
 * identifiers are read lazily, and a CandyException while reading yields an empty finder or an
 * empty array instead of an error.
 */
package com.weltetia.candy.data.elsy;

import com.weltetia.candy.data.DataArchive;
import com.weltetia.candy.flat.Table;
import com.weltetia.candy.flat.XmlReader;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Files;
import com.weltetia.candy.util.UrlList;

import java.net.URL;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ElsyData
{
	public static String TYPE = "data-elsy";

	public static final Feedback feedback = new Feedback();

	static final String PARAMETER_NAME = "ElsyParameter";

	static final String PARAMETER_XML = PARAMETER_NAME + ".xml";
	static final String VEHICLE_MODEL_XML = ModelFlat.FORMAT.getName() + ".xml";

	/**
	 * Only URLs whose file name parses as a model file are entered; a later URL for the same model
	 * key replaces the earlier one.
	 */
	private static void initModelMap(Map<Model, URL> modelMap, URL... urls)
	{
		for (URL url : urls)
		{
			String fileName = Files.getFileName(url);
			Model model = parseModelFileName(fileName);
			if (model != null)
			{
				modelMap.put(model, url);
			}
		}
	}

	/**
	 * Model URLs are listed under their rebuilt name, e.g. model 42 as ElsyModel_00042.xml, so
	 * toModelFileName lookups find them even when the source name was lower case; the parameter
	 * and vehicle model files are kept only when their URL name matches.
	 */
	private static void initUrlList(UrlList urlList, Map<Model, URL> modelMap, URL... urls)
	{
		for (Entry<Model, URL> entry : modelMap.entrySet())
		{
			urlList.add(entry.getValue(), toModelFileName(entry.getKey()));
		}

		for (URL url : urls)
		{
			if (UrlList.urlHasName(url, PARAMETER_XML))
			{
				urlList.add(url);
			}
			else if (UrlList.urlHasName(url, VEHICLE_MODEL_XML))
			{
				urlList.add(url);
			}
		}
	}

	public static URL[] listUsableSources(URL... sources)
	{
		UrlList urlList = new UrlList();
		Map<Model, URL> modelMap = new TreeMap<Model, URL>();

		initModelMap(modelMap, sources);

		if (modelMap.isEmpty() == false)
		{
			initUrlList(urlList, modelMap, sources);

			// Model files are not usable without the vehicle model file, so the whole list is
			// dropped and an empty array is returned.
			if (urlList.contains(VEHICLE_MODEL_XML) == false)
			{
				urlList.clear();
			}
		}

		return urlList.list();
	}

	/**
	 * The name is lowercased and split on underscores: the first part must be elsymodel and the
	 * second must be five characters followed by .xml, e.g. ElsyModel_00042.xml gives elsymodel,
	 * then 00042.xml, identifier 00042 and model 42; any further parts are ignored.
	 */
	private static Model parseModelFileName(String fileName)
	{
		String identifierString = null;
		Scanner scanner = null;
		try
		{
			scanner = new Scanner(fileName.toLowerCase());
			scanner.useDelimiter("_");
			String head = scanner.next();
			if ((head == null) || (head.equals("elsymodel") == false))
			{
				return null;
			}

			identifierString = scanner.next();

			if (identifierString.length() < 5) return null;

			String tail = identifierString.substring(5);
			if ((tail == null) || (tail.equals(".xml") == false)) return null;

			identifierString = identifierString.substring(0, 5);
		}
		catch (NoSuchElementException e)
		{
		}
		finally
		{
			if (scanner != null) scanner.close();
		}

		int identifier;

		try
		{
			// A name without a second part leaves identifierString null, and parseInt rejects it
			// with NumberFormatException, as it does non-digit text such as abcde, so the name is
			// refused.
			identifier = Integer.parseInt(identifierString);
		}
		catch (NumberFormatException e)
		{
			return null;
		}

		return new Model(identifier);
	}

	/**
	 * Five-digit zero padding is the form parseModelFileName accepts, so identifiers from 0 to
	 * 99999 round-trip; an identifier with more digits gives a name it does not recognise.
	 */
	static String toModelFileName(Model model)
	{
		return "ElsyModel_" + String.format("%05d", model.getIdentifier()) + ".xml";
	}

	private final UrlList urlList = new UrlList();

	/**
	 * Its key set is handed to ModelFlat.createFinder in getModelFinder.
	 */
	private final Map<Model, URL> modelMap = new TreeMap<Model, URL>();

	/**
	 * Null when no archive version is known; getVersionNumber then throws.
	 */
	private final Integer versionNumber;

	/**
	 * Uses only the files the archive lists for the given version and records that version.
	 */
	public ElsyData(DataArchive dataArchive, int versionNumber) throws CandyException
	{
		this.versionNumber = versionNumber;

		URL[] sources = dataArchive.listFiles(versionNumber);

		initModelMap(modelMap, sources);
		initUrlList(urlList, modelMap, sources);
	}

	/**
	 * The given sources take precedence. If none of them is usable, everything comes from the
	 * archive's current version; otherwise the archive only fills gaps: its vehicle model file if
	 * the sources lack one, and models whose numbers the sources do not have.
	 */
	public ElsyData(DataArchive dataArchive, URL... sources)
	{
		initModelMap(modelMap, sources);
		initUrlList(urlList, modelMap, sources);

		if (urlList.isEmpty())
		{
			Integer versionNumber = null;

			modelMap.clear();

			// If the archive cannot report its version, the version stays null; if only the file
			// listing fails, the version is still kept.
			try
			{
				versionNumber = dataArchive.getVersion().getNumber();
				URL[] archivedSources = dataArchive.listFiles(versionNumber.intValue());
				initModelMap(modelMap, archivedSources);
				initUrlList(urlList, modelMap, archivedSources);
			}
			catch (CandyException e)
			{
			}

			this.versionNumber = versionNumber;

			return;
		}

		// The files came from the given sources, so no version is recorded even when archive files
		// are merged in below.
		this.versionNumber = null;

		UrlList fallbackList = new UrlList();
		Map<Model, URL> fallbackMap = new TreeMap<Model, URL>();

		try
		{
			int versionNumber = dataArchive.getVersion().getNumber();
			URL[] archivedSources = dataArchive.listFiles(versionNumber);
			initModelMap(fallbackMap, archivedSources);
			initUrlList(fallbackList, fallbackMap, archivedSources);
		}
		catch (CandyException e)
		{
		}

		if (fallbackList.isEmpty()) return;

		if (urlList.contains(VEHICLE_MODEL_XML) == false)
		{
			URL url = fallbackList.get(VEHICLE_MODEL_XML);
			if (url != null)
			{
				urlList.add(url, VEHICLE_MODEL_XML);
			}
		}

		// A model number already found among the sources keeps the source URL; archive models are
		// added to both the map and the list so both finders see them.
		for (Entry<Model, URL> entry : fallbackMap.entrySet())
		{
			if (modelMap.containsKey(entry.getKey()) == false)
			{
				modelMap.put(entry.getKey(), entry.getValue());
				urlList.add(entry.getValue(), toModelFileName(entry.getKey()));
			}
		}
	}

	public ElsyData(URL... sources)
	{
		this.versionNumber = null;

		initModelMap(modelMap, sources);
		initUrlList(urlList, modelMap, sources);
	}

	/**
	 * The model file is found by its rebuilt name; a missing file, a missing table or a read
	 * failure gives an empty finder for that model.
	 */
	public FunctionDataFinder getFunctionDataFinder(Model model)
	{
		try
		{
			URL url = urlList.get(toModelFileName(model));
			if (url != null)
			{
				XmlReader reader = new XmlReader(url);
				Table table = reader.readTable(FunctionDataFlat.FORMAT);
				if (table != null)
				{
					return FunctionDataFlat.createFinder(model, table);
				}
			}
		}
		catch (CandyException e)
		{
		}

		return new FunctionDataFinder(model);
	}

	/**
	 * Without the vehicle model file, or on a read failure, an empty ModelFinder is returned.
	 */
	public ModelFinder getModelFinder()
	{
		try
		{
			URL url = urlList.get(VEHICLE_MODEL_XML);
			if (url != null)
			{
				XmlReader reader = new XmlReader(url);
				Table table = reader.readTable(ModelFlat.FORMAT);
				return ModelFlat.createFinder(table, modelMap.keySet());
			}
		}
		catch (CandyException e)
		{
		}

		return new ModelFinder();
	}

	public int getVersionNumber() throws CandyException
	{
		if (versionNumber == null) throw new CandyException("Version number not available");

		return versionNumber.intValue();
	}

	/**
	 * Identifiers of the numeric and status tables are merged in a TreeSet, so the result is
	 * sorted and unique; ElsyDataBuilder compares it element by element with its own sorted list.
	 */
	String[] listParameterIdentifiers()
	{
		String[] emptyArray = new String[0];

		try
		{
			URL url = urlList.get(PARAMETER_XML);
			if (url == null)
			{
				return emptyArray;
			}

			XmlReader reader = new XmlReader(url);

			Set<String> set = new TreeSet<String>();
			Table table = reader.readTable(ParameterFlat.NUMERIC_FORMAT);
			for (String s : ParameterFlat.listParameterIdentifiers(table))
			{
				set.add(s);
			}

			table = reader.readTable(ParameterFlat.STATUS_FORMAT);
			for (String s : ParameterFlat.listParameterIdentifiers(table))
			{
				set.add(s);
			}

			return set.toArray(new String[] {});
		}
		catch (CandyException e)
		{
		}

		return emptyArray;
	}
}
