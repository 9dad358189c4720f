/*
 * Supplies the shared frame for command-line programs. The constructor parses the arguments and
 * resolves the first --host value into a Host. The factory methods build archives and decoders
 * from the URL given by each option's first value, or, when that option is missing, from the
 * matching Host URL. Argument 0 is the command: perform handles the built-in commands and prints
 * help when no command is given. The static printMessage methods write timestamped lines.
 */
package com.weltetia.candy.shell;

import com.weltetia.candy.data.DataArchive;
import com.weltetia.candy.data.elsy.ElsyData;
import com.weltetia.candy.daytour.BaseArchive;
import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.elsy.ElsyValueProvider;
import com.weltetia.candy.elsy.FunctionValueProvider;
import com.weltetia.candy.flat.XmlWriter;
import com.weltetia.candy.motion.MotionArchive;
import com.weltetia.candy.util.CandyException;
import com.weltetia.candy.util.Feedback;
import com.weltetia.candy.util.Host;
import com.weltetia.candy.util.Locale;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public abstract class ShellApplication {
	private static final String COMMAND_APPLICATION = "application";
	private static final String COMMAND_VERSION = "version";

	private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private static final String OPTION_BASE = "--base";
	private static final String OPTION_DATA = "--data";
	private static final String OPTION_DECODER = "--decoder";
	private static final String OPTION_ELSY = "--elsy";
	private static final String OPTION_HOST = "--host";
	private static final String OPTION_LOCALE = "--language";
	private static final String OPTION_MOTION = "--motion";

	public static void makeFolder(File folder) throws CandyException {
		if (folder.isDirectory())
			return;
		else if (folder.isFile())
			throw new CandyException("Folder " + folder
					+ " is a regular file");

		// A folder without a parent path lives in the current directory.
		File parentFolder = folder.getParentFile();
		// Only the last path level is created, so a parent that does not exist yet makes this fail
		// rather than be made.
		if (parentFolder != null && !parentFolder.isDirectory())
			throw new CandyException("Missing folder " + parentFolder);

		// The result of mkdir is not checked here; the isDirectory test that follows decides
		// success.
		folder.mkdir();

		if (!folder.isDirectory())
			throw new CandyException("Failed to create folder " + folder);
	}

	public static void printMessage(Feedback.Message message) {
		printMessage(message, System.out);
	}

	/**
	 * Errors and warnings are prefixed with their level name, and information is printed as plain
	 * text; any other level prints nothing.
	 */
	public static void printMessage(Feedback.Message message, PrintStream stream) {
		switch (message.getLevel()) {
		case ERROR:
		case WARNING:
			printMessage(message.getLevel() + " " + message.getText(), stream);
			break;

		case INFORMATION:
			printMessage(message.getText(), stream);
			break;
		}
	}

	public static void printMessage(String message) {
		printMessage(message, System.out);
	}

	/**
	 * This is synchronized because every call shares one SimpleDateFormat, which must not be used
	 * by two threads at once.
	 */
	public static synchronized void printMessage(String message,
			PrintStream stream) {
		stream.println(DATE_FORMAT.format(new Date()) + " " + message);
	}

	private final String applicationName;

	private final String applicationVersion;

	private final String applicationAuthor;
	private final int applicationYear;

	private final ArgumentParser argumentParser;

	private final Host host;

	protected ShellApplication(String name, String version, String author,
			int year, String... args) {
		applicationName = name;
		applicationVersion = version;
		// This sets a static value for XmlWriter, so the last application constructed wins.
		XmlWriter.setCreatingSoftware(applicationName, applicationVersion);

		applicationAuthor = author;
		applicationYear = year;

		argumentParser = new ArgumentParser(args);

		// Without --host, host stays null and every URL getter below has no fallback.
		CommandLineValue hostValue = getOption(ShellApplication.OPTION_HOST);
		host = hostValue != null ? new Host(hostValue.toString()) : null;
	}

	// Return the base archive of the first --base option, or else of the host.
	public final BaseArchive createBaseArchive(Decoder decoder)
			throws CandyException {
		// An explicit --base takes precedence over the host's base URL; if neither exists, the
		// method throws.
		URL url = getBaseArchiveURL(); // may throw

		if (url == null)
			throw new CandyException("Missing option " + ShellApplication.OPTION_BASE);

		return new BaseArchive(url, decoder); // may throw
	}

	public final BaseArchive[] createBaseArchives(Decoder decoder)
			throws CandyException {
		List<BaseArchive> baseArchives = new ArrayList<BaseArchive>();

		// Every --base value yields an archive, in command-line order, without the host fallback;
		// if no --base is given, the array is empty.
		for (CommandLineValue value : listOptions(ShellApplication.OPTION_BASE)) {
			URL url = value.toURL();

			baseArchives.add(new BaseArchive(url, decoder));
		}

		return baseArchives.toArray(new BaseArchive[0]);
	}

	public final DataArchive createDataArchive(String type)
			throws CandyException {
		URL url = getDataURL(); // may throw

		if (url == null)
			throw new CandyException("Missing option " + ShellApplication.OPTION_DATA);

		return new DataArchive(url, type); // may throw
	}

	public final Decoder createDecoder(Locale... locales) throws CandyException {
		URL decoderURL = getDecoderURL(); // may throw
		Decoder decoder = decoderURL == null ? new Decoder() : new Decoder(
				decoderURL, locales);

		// The presence of --elsy is enough, even with no value, because hasOption only tests
		// whether the option appeared.
		if (hasOption(ShellApplication.OPTION_ELSY)) {
			// Add special decode parameters to call elsy-functions.
			FunctionValueProvider valueProvider = new FunctionValueProvider();
			decoder.addExternalParameters(valueProvider.listParameters());
			decoder.addExternalValueProvider(valueProvider);
		}

		// Without a decoder URL, the decoder is an empty Decoder, the locales go unused and no
		// elsy data archive is attached.
		if (decoderURL == null)
			return decoder;

		// Add special decode parameters from external elsy archive.
		URL dataURL = getDataURL(); // may throw

		if (dataURL != null)
			try {
				DataArchive dataArchive = new DataArchive(dataURL,
						ElsyData.TYPE);
				ElsyData elsyData = new ElsyData(dataArchive); // may throw
				ElsyValueProvider valueProvider = new ElsyValueProvider(
						decoder, elsyData);
				decoder.addExternalValueProvider(valueProvider);
			} catch (CandyException e) {
				// A failing elsy data archive does not stop decoder creation; the stack trace is
				// printed and the decoder is returned without that provider.
				e.printStackTrace();
			}

		return decoder;
	}

	public final MotionArchive createMotionArchive() throws CandyException {
		URL url = getMotionArchiveURL(); // may throw

		if (url == null)
			throw new CandyException("Missing option " + ShellApplication.OPTION_MOTION);

		return new MotionArchive(url); // may throw
	}

	private URL getBaseArchiveURL() throws CandyException {
		return getURL(ShellApplication.OPTION_BASE, host != null ? host
				.getBaseArchiveURL() : null); // may throw
	}

	/**
	 * This returns "" when no positional argument exists, which perform treats as a request for
	 * help.
	 */
	public String getCommand() {
		try {
			return argumentParser.getArgumentString(0);
		} catch (CandyException e) {
			return "";
		}
	}

	private URL getDataURL() throws CandyException {
		return getURL(ShellApplication.OPTION_DATA, host != null ? host.getDataURL()
				: null); // may throw
	}

	private URL getDecoderURL() throws CandyException {
		return getURL(ShellApplication.OPTION_DECODER,
				host != null ? host.getDecoderURL() : null); // may throw
	}

	private URL getMotionArchiveURL() throws CandyException {
		return getURL(ShellApplication.OPTION_MOTION,
				host != null ? host.getMotionArchiveURL() : null); // may throw
	}

	/**
	 * This returns null both for an absent option and for one given without a value, so presence
	 * must be tested with hasOption.
	 */
	public final CommandLineValue getOption(String option) {
		CommandLineValue[] values = argumentParser.listOptionValues(option);

		if (values != null && values.length > 0)
			return values[0];
		else
			return null;
	}

	private URL getURL(String option, URL defaultURL) throws CandyException {
		CommandLineValue value = getOption(option);

		if (value != null)
			return value.toURL(); // may throw
		else
			return defaultURL;
	}

	public final boolean hasOption(String option) {
		return argumentParser.listOptionValues(option) != null;
	}

	/**
	 * Index 0 is skipped because it holds the command.
	 */
	public final CommandLineValue[] listArguments() {
		return argumentParser.listArgumentValues(1);
	}

	// defaultLocales: default choice for locales.
	public final Locale[] listLocales(Locale... defaultLocales) {
		// Parsed --language values come first, in their given order, and unparsable ones are
		// dropped silently. Defaults not already given follow; for example, values A, B with
		// defaults B, C give A, B, C. Repeated --language values are all kept.
		CommandLineValue[] localeValues = argumentParser
				.listOptionValues(ShellApplication.OPTION_LOCALE);

		List<Locale> localeList = new ArrayList<Locale>();
		Set<Locale> localeSet = new HashSet<Locale>();

		if (localeValues != null)
			for (CommandLineValue localeValue : localeValues)
				try {
					Locale locale = Locale.parse(localeValue.toString()); // may
																			// throw

					localeList.add(locale);
					localeSet.add(locale);
				} catch (CandyException e) {
				}

		for (Locale locale : defaultLocales)
			if (!localeSet.contains(locale))
				localeList.add(locale);

		return localeList.toArray(new Locale[0]);
	}

	public final CommandLineValue[] listOptions(String option) {
		CommandLineValue[] values = argumentParser.listOptionValues(option);

		if (values == null)
			return new CommandLineValue[0];
		else
			return values;
	}

	protected void perform() throws CandyException {
		String command = getCommand();

		if (command.isEmpty())
			printHelp(System.out);
		else if (command.equals(ShellApplication.COMMAND_APPLICATION))
			System.out.println(applicationName);
		else if (command.equals(ShellApplication.COMMAND_VERSION))
			System.out.println(applicationVersion);
		else
			throw new CandyException("Unknwown command '" + command + "'");
	}

	private void printHelp(PrintStream stream) {
		DateFormat yearFormat = new SimpleDateFormat("yyyy");

		yearFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		stream.println("--------------------------------------------------------------------------------");
		stream.println("com.weltetia." + applicationName + " "
				+ applicationVersion);
		stream.println("System Encoding: " + System.getProperty("file.encoding"));
		stream.println("Copyright(C) Example Corp " + applicationYear + "-"
				+ yearFormat.format(new Date()));
		stream.println("Author: " + applicationAuthor);
		stream.println();

		if (helpText != null)
			stream.println(helpText);
	}

	/**
	 * This stays null until setHelpText is called, and then help shows only the header.
	 */
	private String helpText = null;

	public final void setHelpText(String helpText) {
		this.helpText = helpText;
	}
}
